package com.raltaro.api.utils.gbm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One process-wide store through which the driver and the providers hand values to the steps that
 * run after them.
 */
public class GBMObjectStore {

	private static final GBMObjectStore STORE = new GBMObjectStore();

	private final Map<String, Object> objects = new HashMap<String, Object>();

	private GBMObjectStore() {
	}

	public static GBMObjectStore getStore() {
		return STORE;
	}

	public void put(String key, Object value) {
		objects.put(key, value);
	}

	public Object get(String key) {
		return objects.get(key);
	}

	/**
	 * @return a copy of the keys stored so far
	 */
	public Set<String> keys() {
		return new HashSet<String>(objects.keySet());
	}
}
