package com.raltaro.api.models.gbm;

import com.google.gson.Gson;

/**
 * A BI user as the Raltaro bulk metadata API takes it; the field names are its JSON keys.
 */
public class BIUser {

	private String key;
	private String name;

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
