package com.raltaro.api.utils;

import com.raltaro.api.utils.gbm.GBMObjectStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the settings: gbm.properties in the working directory, then over it every non-empty
 * "prop_" value that LookerDriver.connect left in the GBMObjectStore.
 */
public class PropHelper {

	private static final String PROPERTIES_FILE = "gbm.properties";
	private static final String STORE_PREFIX = "prop_";
	private static final PropHelper HELPER = new PropHelper();

	private PropHelper() {
	}

	public static PropHelper getHelper() {
		return HELPER;
	}

	/**
	 * Built on each call, so a connect made after an earlier call is seen.
	 */
	public Properties getProperties() throws IOException {
		Properties properties = new Properties();
		File file = new File(PROPERTIES_FILE);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		}
		GBMObjectStore store = GBMObjectStore.getStore();
		for (String key : store.keys()) {
			Object value = store.get(key);
			// An empty value is the driver's "not given" and keeps the file's setting.
			if (key.startsWith(STORE_PREFIX) && value != null && !value.toString().isEmpty()) {
				properties.setProperty(key.substring(STORE_PREFIX.length()), value.toString());
			}
		}
		return properties;
	}

	public String getBaseURL() throws IOException {
		return getProperties().getProperty("raltaro.base.url");
	}

	public String getToken() throws IOException {
		return getProperties().getProperty("auth.token");
	}
}
