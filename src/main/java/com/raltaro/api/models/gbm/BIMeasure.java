/*
 * Holds one measure record set through its setters. toString gives its JSON with a default Gson,
 * which writes fact_keys as a JSON array and leaves out any field still null.
 */
package com.raltaro.api.models.gbm;

import com.google.gson.Gson;

/**
 * A BI measure as the Raltaro bulk metadata API takes it; the field names are its JSON keys.
 */
public class BIMeasure {

	private String key;
	private String name;
	private String data_source_key;
	private String expression;
	private String description_at_source;
	/**
	 * The setter stores the caller's array itself, so later changes to that array show up in the
	 * JSON.
	 */
	private String[] fact_keys;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setData_source_key(String data_source_key) {
		this.data_source_key = data_source_key;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public void setDescription_at_source(String description_at_source) {
		this.description_at_source = description_at_source;
	}

	public void setFact_keys(String[] fact_keys) {
		this.fact_keys = fact_keys;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
