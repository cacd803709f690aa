/*
 * Enum constants named after standard JDBC DatabaseMetaData result-set column labels, so callers
 * pass name() to read columns from schema, table, column, key and index metadata results.
 */
package com.raltaro.spider.jdbc;

public class DriverConst {
	public enum DB_TABLE {
		TABLE_NAME, TABLE_TYPE, REMARKS
	}

	public enum DB_COLUMN {
		COLUMN_NAME, DATA_TYPE, TYPE_NAME, ORDINAL_POSITION, COLUMN_DEF, REMARKS, IS_NULLABLE
	}

	public enum DB_PK_COLUMN {
		KEY_SEQ, PK_NAME
	}

	public enum DB_FK_COLUMN {
		FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, FKCOLUMN_NAME, FK_NAME, PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, PKCOLUMN_NAME, PK_NAME
	}

	public enum DB_INDEX_COLUMN {
		INDEX_NAME, TYPE, ASC_OR_DESC, FILTER_CONDITION
	}

	public enum DB_OBJECT_NAME {
		TABLE_CATALOG, TABLE_CAT, TABLE_SCHEM
	}
}
