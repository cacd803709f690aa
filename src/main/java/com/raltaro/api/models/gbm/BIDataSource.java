/*
 * Holds one data source record, filled through its setters and turned into a single JSON line by
 * toString with a default Gson. Gson writes each field under its own name and skips fields left
 * null, so a source whose parent folder was never set has no parent_folder_key key at all.
 */
package com.raltaro.api.models.gbm;

import com.google.gson.Gson;

import org.json.simple.JSONObject;

/**
 * A BI data source as the Raltaro bulk metadata API takes it; the field names are its JSON keys.
 */
public class BIDataSource {

	private String key;
	private String name;
	private String description_at_source;
	private String data_source_type;
	private String parent_folder_key;
	private String created_at;
	private String last_updated;
	/**
	 * Gson writes this json-simple map as a nested JSON object of its entries; left null, it is
	 * omitted.
	 */
	private JSONObject permissions;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription_at_source(String description_at_source) {
		this.description_at_source = description_at_source;
	}

	public void setData_source_type(String data_source_type) {
		this.data_source_type = data_source_type;
	}

	public String getParent_folder_key() {
		return parent_folder_key;
	}

	public void setParent_folder_key(String parent_folder_key) {
		this.parent_folder_key = parent_folder_key;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public void setLast_updated(String last_updated) {
		this.last_updated = last_updated;
	}

	public void setPermissions(JSONObject permissions) {
		this.permissions = permissions;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
