/*
 * STAND-IN for the Looker API 3.1, which can't be had here: it answers the calls the connector
 * makes, computed from a data file (stubs/looker-data.json). Test code only.
 */
package com.raltaro.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

import com.sun.net.httpserver.HttpExchange;

/**
 * Serves api/3.1/: login with the data file's client id and secret, then users, dashboards,
 * LookML models and explores, connections, query runs (json_detail, sql, png) and merge queries,
 * each only with a token it issued.
 */
@SuppressWarnings("unchecked")
public class LookerApiStub extends StubServer {

	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/** Routes, e.g. "GET users", answered 403, as Looker answers a user without access to them. */
	public final Set<String> refused = ConcurrentHashMap.newKeySet();

	public LookerApiStub(File dataFile, int port) throws IOException, ParseException {
		super(dataFile, port, "/api/3.1/");
	}

	@Override
	protected Object answer(HttpExchange exchange, String route) throws Exception {
		// The id and secret are compared as one exact query string, client_id first; any other
		// order, or form fields in the body, fails. Looker accepts both orders and also reads the
		// pair from the request body.
		if (route.equals("POST login")) {
			return login(exchange.getRequestURI().getQuery());
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		// Only a bare token or one after "Bearer " is accepted in this stub, whereas Looker also
		// accepts the form "token <access_token>".
		if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
			throw new Failure(401, "Requires authentication");
		}
		if (refused.contains(route)) {
			throw new Failure(403, "Not allowed: " + route);
		}
		String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
		String[] path = route.split(" ", 2)[1].split("/");
		switch (route.replaceAll("^(\\w+ \\w+)/[^/]+", "$1/*").replaceAll("/explores/[^/]+$", "/explores/*")) {
		case "GET users":
		case "GET connections":
			return data.get(path[0]);
		case "GET dashboards":
			return dashboards();
		case "GET dashboards/*":
			return dashboard(find("dashboards", path[1]), host);
		case "GET lookml_models/*": {
			JSONObject model = new JSONObject();
			model.put("name", path[1]);
			model.put("allowed_db_connection_names", find("models", path[1]).get("connections"));
			return model;
		}
		case "GET lookml_models/*/explores/*":
			return explore(path[1], path[3]);
		case "GET queries/*/run/json_detail":
			return queryDetail(find("queries", path[1]));
		case "GET queries/*/run/sql":
			return querySql(find("queries", path[1]));
		case "GET queries/*/run/png":
			return queryPng(find("queries", path[1]));
		case "GET merge_queries/*": {
			JSONArray sourceQueries = new JSONArray();
			for (Object queryId : (JSONArray) find("merge_queries", path[1]).get("query_ids")) {
				JSONObject source = new JSONObject();
				source.put("query_id", queryId);
				sourceQueries.add(source);
			}
			JSONObject merge = new JSONObject();
			merge.put("id", path[1]);
			merge.put("source_queries", sourceQueries);
			return merge;
		}
		default:
			throw new Failure(404, "Not found: " + route);
		}
	}

	private JSONObject login(String query) throws Failure {
		String expected = "client_id=" + data.get("client_id") + "&client_secret=" + data.get("client_secret");
		if (!expected.equals(query)) {
			throw new Failure(401, "Wrong client id or secret");
		}
		// Tokens issued here never expire, and the answer carries no expires_in, unlike Looker,
		// whose access tokens expire after a set number of seconds.
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		JSONObject answer = new JSONObject();
		answer.put("access_token", token);
		answer.put("token_type", "Bearer");
		return answer;
	}

	private JSONArray dashboards() {
		JSONArray summaries = new JSONArray();
		for (Object entry : (JSONArray) data.get("dashboards")) {
			JSONObject dashboard = (JSONObject) entry;
			JSONObject summary = new JSONObject();
			for (String key : new String[] { "id", "title", "user_id", "content_metadata_id" }) {
				summary.put(key, dashboard.get(key));
			}
			summaries.add(summary);
		}
		return summaries;
	}

	/**
	 * The dashboard with its elements; an element names a merge_result_id (with a query_id, that is
	 * its result_maker's query), a query_id or a look_id.
	 */
	private JSONObject dashboard(JSONObject source, String host) throws Failure {
		JSONObject dashboard = new JSONObject();
		for (String key : new String[] { "id", "title", "user_id", "created_at", "last_accessed_at" }) {
			dashboard.put(key, source.get(key));
		}
		JSONArray elements = new JSONArray();
		for (Object entry : (JSONArray) source.get("elements")) {
			JSONObject element = (JSONObject) entry;
			JSONObject answer = new JSONObject();
			for (String key : new String[] { "id", "title", "created_at", "updated_at" }) {
				answer.put(key, element.get(key));
			}
			JSONObject resultMaker = new JSONObject();
			if (element.get("merge_result_id") != null) {
				find("merge_queries", String.valueOf(element.get("merge_result_id")));
				answer.put("merge_result_id", element.get("merge_result_id"));
				resultMaker.put("merge_result_id", element.get("merge_result_id"));
				if (element.get("query_id") != null) {
					resultMaker.put("query", query(String.valueOf(element.get("query_id")), host));
				}
				answer.put("result_maker", resultMaker);
			} else if (element.get("query_id") != null) {
				answer.put("query", query(String.valueOf(element.get("query_id")), host));
			} else if (element.get("look_id") != null) {
				JSONObject look = find("looks", String.valueOf(element.get("look_id")));
				JSONObject lookAnswer = new JSONObject();
				lookAnswer.put("id", look.get("id"));
				lookAnswer.put("title", look.get("title"));
				answer.put("look", lookAnswer);
				resultMaker.put("query", query(String.valueOf(look.get("query_id")), host));
				answer.put("result_maker", resultMaker);
			}
			elements.add(answer);
		}
		dashboard.put("dashboard_elements", elements);
		return dashboard;
	}

	private JSONObject query(String id, String host) throws Failure {
		JSONObject source = find("queries", id);
		JSONObject query = new JSONObject();
		for (String key : new String[] { "id", "model", "view", "fields", "vis_config" }) {
			query.put(key, source.get(key));
		}
		query.put("share_url", host + "/x/" + id);
		return query;
	}

	/** The explore named by a view of the model; each field carries its view's name. */
	private JSONObject explore(String modelName, String view) throws Failure {
		for (Object entry : (JSONArray) find("models", modelName).get("explores")) {
			JSONObject source = (JSONObject) entry;
			if (source.get("name").equals(view)) {
				JSONObject fields = new JSONObject();
				for (String kind : new String[] { "dimensions", "measures" }) {
					JSONArray list = new JSONArray();
					for (Object field : (JSONArray) source.get(kind)) {
						JSONObject copy = new JSONObject((JSONObject) field);
						copy.put("view", view);
						list.add(copy);
					}
					fields.put(kind, list);
				}
				JSONObject explore = new JSONObject();
				explore.put("name", view);
				explore.put("sql_table_name", source.get("sql_table_name"));
				explore.put("fields", fields);
				return explore;
			}
		}
		throw new Failure(404, "No explore " + view + " in model " + modelName);
	}

	/** The query's own fields, looked up in its explore, split into dimensions and measures. */
	private JSONObject queryDetail(JSONObject query) throws Failure {
		JSONObject exploreFields = (JSONObject) explore((String) query.get("model"), (String) query.get("view")).get("fields");
		List<Object> wanted = (List<Object>) query.get("fields");
		JSONObject fields = new JSONObject();
		for (String kind : new String[] { "dimensions", "measures" }) {
			JSONArray list = new JSONArray();
			for (Object field : (JSONArray) exploreFields.get(kind)) {
				if (wanted.contains(((JSONObject) field).get("name"))) {
					list.add(field);
				}
			}
			fields.put(kind, list);
		}
		// The answer holds only fields; Looker's json_detail result also carries the data rows.
		JSONObject detail = new JSONObject();
		detail.put("fields", fields);
		return detail;
	}

	private String querySql(JSONObject query) throws Failure {
		JSONObject explore = explore((String) query.get("model"), (String) query.get("view"));
		JSONObject fields = (JSONObject) queryDetail(query).get("fields");
		List<String> columns = new ArrayList<>();
		List<String> groups = new ArrayList<>();
		for (Object entry : (JSONArray) fields.get("dimensions")) {
			String name = (String) ((JSONObject) entry).get("name");
			columns.add("\t" + name + " AS \"" + name + "\"");
			groups.add(String.valueOf(columns.size()));
		}
		for (Object entry : (JSONArray) fields.get("measures")) {
			JSONObject measure = (JSONObject) entry;
			String name = (String) measure.get("name");
			String type = (String) measure.get("type");
			String expression = type.equals("count") ? "COUNT(*)" : type.toUpperCase() + "(" + name + ")";
			columns.add("\t" + expression + " AS \"" + name + "\"");
		}
		// The SQL is built only from field names and measure types, unlike Looker, which compiles
		// each field's LookML sql.
		String sql = "SELECT\n" + String.join(",\n", columns) + "\nFROM " + explore.get("sql_table_name");
		return groups.isEmpty() ? sql : sql + "\nGROUP BY " + String.join(", ", groups);
	}

	/** A plain generated picture: a renderer is not rebuilt. */
	private byte[] queryPng(JSONObject query) throws IOException {
		// The picture is always 320 by 200; unlike Looker, the stub reads no image_width or
		// image_height from the request.
		BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, 320, 200);
		graphics.setColor(Color.DARK_GRAY);
		graphics.drawString("Query " + query.get("id") + ": " + query.get("fields"), 10, 100);
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
