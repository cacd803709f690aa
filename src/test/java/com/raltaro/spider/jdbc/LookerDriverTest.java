/*
 * Checks that LookerDriver takes a jdbc:looker URL and merges its ;key=value settings with a
 * gbm.properties file in the working directory into PropHelper's properties. It also checks that
 * the connection's metadata lists no schemas, tables or columns, while the result sets still have
 * their named columns at the driver's positions.
 */
package com.raltaro.spider.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.raltaro.api.utils.PropHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class LookerDriverTest {

	@Test
	void connectStoresTheUrlSettingsAndListsNoMetadata() throws Exception {
		Path file = Path.of("gbm.properties");
		// The file is written in the working directory and deleted in the finally block, even when
		// an assertion fails.
		Files.writeString(file, "bi.client.id=file-client\nbi.source.id=7\nauth.token=file-token\n");
		try {
			Class.forName(LookerDriver.class.getName());
			// Only the first = of a setting splits it, so auth.token keeps "ab=c" and wins over
			// the file's token. The empty bi.client.id leaves the file's value in place, and
			// bi_source_id is stored as bi.source.id with 40 beating the file's 7.
			String url = "jdbc:looker;auth.token=ab=c;bi_source_id=40;bi.client.id=;load.images=true";
			assertInstanceOf(LookerDriver.class, DriverManager.getDriver(url));
			Connection connection = DriverManager.getConnection(url);

			Properties properties = PropHelper.getHelper().getProperties();
			assertEquals("ab=c", properties.getProperty("auth.token"));
			assertEquals("40", properties.getProperty("bi.source.id"));
			assertEquals("true", properties.getProperty("load.images"));
			assertEquals("file-client", properties.getProperty("bi.client.id"));
			assertEquals("http://localhost/", properties.getProperty("raltaro.base.url"));

			assertInstanceOf(LookerConnection.class, connection);
			DatabaseMetaData metaData = connection.getMetaData();
			ResultSet schemas = metaData.getSchemas();
			ResultSet tables = metaData.getTables(null, "*", "*", null);
			ResultSet columns = metaData.getColumns(null, "*", "*", null);
			assertFalse(schemas.next());
			assertFalse(tables.next());
			assertFalse(columns.next());
			// The positions asserted here are one-based and follow the layout in DriverConst.
			assertEquals(1, schemas.findColumn(DriverConst.DB_OBJECT_NAME.TABLE_SCHEM.name()));
			assertEquals(3, tables.findColumn(DriverConst.DB_TABLE.TABLE_NAME.name()));
			assertEquals(10, columns.findColumn(DriverConst.DB_COLUMN.IS_NULLABLE.name()));
		} finally {
			Files.delete(file);
		}
	}
}
