/*
 * Runs a manual end-to-end check of the driver. It loads LookerDriver to register it, opens a
 * connection with a sample URL, and prints schema, table and column metadata. It then starts a
 * GBMSyncManager process.
 */
package com.raltaro.spider.jdbc;

import com.raltaro.api.utils.gbm.GBMSyncManager;
import com.raltaro.spider.jdbc.DriverConst.DB_COLUMN;
import com.raltaro.spider.jdbc.DriverConst.DB_OBJECT_NAME;
import com.raltaro.spider.jdbc.DriverConst.DB_TABLE;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;

public class TestDriver {

	public static void main(String[] args) {
		TestDriver td = new TestDriver();
		td.connectAndSync();
	}

	private void connectAndSync() {
		try {
			out("Trying to get the driver");
			// Loading the class runs its static block, which registers the driver with
			// DriverManager.
			Class.forName(LookerDriver.class.getName());
			out("LookerDriver is registered");
			// connect drops the first part because it has no "=", and it reads only bi_source_id
			// from the rest. "LookerDemo" is ignored, and every other setting falls back to its
			// default.
			String URL = "jdbc:sampledb:thin:@localhost:80:XE;LookerDemo=url33;bi_source_id=40";
			String username = "username";
			String password = "password";

			// username and password travel in the info Properties, which LookerDriver.connect does
			// not read.
			Connection con = DriverManager.getConnection(URL, username, password);
			DatabaseMetaData dmd = con.getMetaData();
			ResultSet rs = dmd.getSchemas();
			while (rs.next()) {
				// Column labels come from the DriverConst enum names.
				String value = rs.getString(DB_OBJECT_NAME.TABLE_SCHEM.name());
				out(value);
			}
			ResultSet rs1 = dmd.getTables(null, "*", "*", null);
			while (rs1.next()) {
				out(rs1.getString(DB_OBJECT_NAME.TABLE_SCHEM.name()));
				out(rs1.getString(DB_TABLE.TABLE_NAME.name()));
				out(rs1.getString(DB_TABLE.TABLE_TYPE.name()));
				out(rs1.getString(DB_TABLE.REMARKS.name()));
			}
			ResultSet rs2 = dmd.getColumns(null, "*", "*", null);
			while (rs2.next()) {
				out(rs2.getString(DB_OBJECT_NAME.TABLE_SCHEM.name()));
				out(rs2.getString(DB_TABLE.TABLE_NAME.name()));
				out(rs2.getString(DB_COLUMN.COLUMN_NAME.name()));
				out(rs2.getString(DB_COLUMN.DATA_TYPE.name()));
				out(rs2.getString(DB_COLUMN.TYPE_NAME.name()));
				out(rs2.getInt(DB_COLUMN.ORDINAL_POSITION.name()));
				out(rs2.getString(DB_COLUMN.COLUMN_DEF.name()));
				out(rs2.getString(DB_COLUMN.REMARKS.name()));
				out(rs2.getInt(DB_COLUMN.IS_NULLABLE.name()));
			}
			// The sync has its own catch, so a sync failure is printed after the metadata output
			// and main still returns normally. Connection or metadata errors reach the outer catch
			// instead.
			try {
				GBMSyncManager lookerManager = new GBMSyncManager();
				lookerManager.startProcess();
			} catch (Exception e) {
				System.out.println("ERROR::::: " + e);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void out(Object str) {
		System.out.println(str);
	}

}
