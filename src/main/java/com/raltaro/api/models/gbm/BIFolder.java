/*
 * Holds one folder record, filled only through setters. It has no getters and no toString, so it
 * reaches JSON only through a Gson that reads its fields directly, such as the one in
 * FileUtils.serialize. There, null string fields are left out of the line.
 */
package com.raltaro.api.models.gbm;

import org.json.simple.JSONObject;

/**
 * A BI folder as the Raltaro bulk metadata API takes it; the field names are its JSON keys.
 */
public class BIFolder {

	private String key;
	private String name;
	private String owner;
	private String created_at;
	private String last_updated;
	/**
	 * The two counts are primitives, so unlike the string fields they are never null. Gson
	 * therefore always writes them, as 0 when their setters were never called.
	 */
	private int num_report_accesses;
	private int num_reports;
	private String folder_type;
	private String parent_folder_key;
	private JSONObject permissions;
	private String source_url;
	private String description_at_source;

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(String name) {
		this.name = name;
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

	public void setNum_report_accesses(int num_report_accesses) {
		this.num_report_accesses = num_report_accesses;
	}

	public void setNum_reports(int num_reports) {
		this.num_reports = num_reports;
	}

	public void setFolder_type(String folder_type) {
		this.folder_type = folder_type;
	}

	public void setParent_folder_key(String parent_folder_key) {
		this.parent_folder_key = parent_folder_key;
	}

	public void setPermissions(JSONObject permissions) {
		this.permissions = permissions;
	}

	public void setSource_url(String source_url) {
		this.source_url = source_url;
	}

	public void setDescription_at_source(String description_at_source) {
		this.description_at_source = description_at_source;
	}
}
