/*
 * A JDBC Driver that registers itself with DriverManager when its class loads. connect parses
 * settings out of the URL and writes them into the shared GBMObjectStore under "prop_" keys, then
 * returns a new LookerConnection. The store is how these settings reach the rest of the program,
 * since neither the connection nor the Properties argument carries them. acceptsURL answers true
 * for any URL, so DriverManager can hand any URL to this driver.
 */
package com.raltaro.spider.jdbc;

import com.raltaro.api.utils.gbm.GBMObjectStore;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverAction;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class LookerDriver implements Driver {

	// Static block to register the driver
	static {
		// Running registration in a static block means Class.forName on this class is enough to
		// register it. A failure is only printed, so class loading still succeeds.
		try {
			DriverManager.registerDriver(new LookerDriver(), new DriverAction() {

				@Override
				public void deregister() {
					log("static() registerDriver:deregister()");

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static initializers run in source order, so this is still null while the block above runs;
	 * log() prints to stdout and does not use it.
	 */
	private static Logger logger = Logger.getLogger(LookerDriver.class.getName());

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		// The URL and properties carry credentials, so they are not logged
		log("connect()");
		// The URL is read as ";"-separated "key=value" parts, and parts without "=", such as the
		// jdbc prefix, are dropped. The value is all the text after the first "=", so
		// "auth.token=ab=c" stores "ab=c".
		String[] urlSplitter = url.split(";");
		Map<String, String> map = new HashMap<String, String>();
		for (String str : urlSplitter) {
			String[] tmp = str.split("=", 2);
			if (tmp.length > 1) {
				map.put(tmp[0].trim(), tmp[1].trim());
			}
		}
		gbmObjectStore.put("prop_raltaro.base.url",
				map.get("raltaro.base.url") != null ? map.get("raltaro.base.url") : "http://localhost/");
		gbmObjectStore.put("prop_auth.token", map.get("auth.token") != null ? map.get("auth.token") : "");
		gbmObjectStore.put("prop_bi.source.id", map.get("bi_source_id") != null ? map.get("bi_source_id") : "");
		gbmObjectStore.put("prop_remove.old", map.get("remove.old") != null ? map.get("remove.old") : "");
		gbmObjectStore.put("prop_bi.base.url", map.get("bi.base.url") != null ? map.get("bi.base.url") : "");
		gbmObjectStore.put("prop_bi.client.id", map.get("bi.client.id") != null ? map.get("bi.client.id") : "");
		gbmObjectStore.put("prop_bi.client.secret",
				map.get("bi.client.secret") != null ? map.get("bi.client.secret") : "");
		gbmObjectStore.put("prop_load.images", map.get("load.images") != null ? map.get("load.images") : "");
		gbmObjectStore.put("prop_bi.api.url", map.get("bi.api.url") != null ? map.get("bi.api.url") : "");
		gbmObjectStore.put("prop_request.retry.count",
				map.get("request.retry.count") != null ? map.get("request.retry.count") : "");
		log("END CONNECTION");
		// The connection is built without arguments, so the settings reach the rest of the program
		// only through the store. The info Properties, holding user and password, are not read.
		return new LookerConnection();
	}

	private GBMObjectStore gbmObjectStore = GBMObjectStore.getStore();

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		log("acceptsURL()");
		// Any URL, including one for another database, is accepted.
		return true;
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		log("getPropertyInfo()");
		// The same two fixed entries are returned for any url and info.
		return new DriverPropertyInfo[] { new DriverPropertyInfo("driver-1", "value-1"),
				new DriverPropertyInfo("driver-2", "value-2") };
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 1;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return logger;
	}

	/**
	 * The prefix marks each line in stdout as coming from this driver.
	 */
	private static void log(String s) {
		System.out.println("LookerDriver.class>>>| " + s);
	}

}
