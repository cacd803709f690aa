package com.raltaro.api.models;

/**
 * A Raltaro catalog entry: a data source (id and title) or a table (name, schemaName and the dsId
 * of its data source).
 */
public class RaltaroTable {

	private int id;
	private String title;
	private String name;
	private String schemaName;
	private int dsId;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public int getDsId() {
		return dsId;
	}
}
