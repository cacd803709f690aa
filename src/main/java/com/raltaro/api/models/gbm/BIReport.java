/*
 * Holds one report record, which refers to other records only through key strings: one parent
 * folder key and three key arrays. toString gives the record as one JSON line through a default
 * Gson, which writes each array as a JSON array and leaves out any field still null. An array that
 * was never set therefore produces no key at all, not an empty list.
 */
package com.raltaro.api.models.gbm;

import com.google.gson.Gson;

import org.json.simple.JSONObject;

/**
 * A BI report as the Raltaro bulk metadata API takes it; the field names are its JSON keys.
 */
public class BIReport {

	private String key;
	private String name;
	private String description_at_source;
	private String report_type;
	private String owner;
	private String created_at;
	private String last_updated;
	private String parent_folder_key;
	/**
	 * An empty array, unlike null, is written as [], so "no keys" and "not set" stay
	 * distinguishable in the output.
	 */
	private String[] data_source_keys;
	/**
	 * A json-simple map, written by Gson as a nested object.
	 */
	private JSONObject permissions;
	private String[] dimension_keys;
	private String[] measure_keys;
	private String source_url;

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription_at_source(String description_at_source) {
		this.description_at_source = description_at_source;
	}

	public void setReport_type(String report_type) {
		this.report_type = report_type;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public void setLast_updated(String last_updated) {
		this.last_updated = last_updated;
	}

	public void setParent_folder_key(String parent_folder_key) {
		this.parent_folder_key = parent_folder_key;
	}

	public void setData_source_keys(String[] data_source_keys) {
		this.data_source_keys = data_source_keys;
	}

	public void setPermissions(JSONObject permissions) {
		this.permissions = permissions;
	}

	public void setDimension_keys(String[] dimension_keys) {
		this.dimension_keys = dimension_keys;
	}

	public void setMeasure_keys(String[] measure_keys) {
		this.measure_keys = measure_keys;
	}

	public void setSource_url(String source_url) {
		this.source_url = source_url;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
