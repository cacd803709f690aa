/*
 * STAND-IN for the Raltaro catalog API, which can't be had here: it answers the calls the
 * connector makes from a data file (stubs/raltaro-data.json) and keeps what it is sent in an output
 * folder. Test code only.
 */
package com.raltaro.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.sun.net.httpserver.HttpExchange;

/**
 * Serves api/v1/ to callers whose TOKEN header is the data file's token: the bulk metadata upload
 * of a BI server (kept under out/bi_server/id/), the data sources and their tables, lineage (kept in
 * out/lineage.jsonl) and the query log (kept in out/query_log/dsId.jsonl).
 */
@SuppressWarnings("unchecked")
public class RaltaroCatalogStub extends StubServer {

	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]+)\"");
	private static final Pattern BOUNDARY = Pattern.compile("boundary=([^;]+)");

	private final File out;

	public RaltaroCatalogStub(File dataFile, File out, int port) throws IOException, ParseException {
		super(dataFile, port, "/api/v1/");
		this.out = out;
	}

	@Override
	protected Object answer(HttpExchange exchange, String route) throws Exception {
		if (!data.get("token").equals(exchange.getRequestHeaders().getFirst("TOKEN"))) {
			throw new Failure(403, "Invalid token");
		}
		String[] path = route.split(" ", 2)[1].split("/");
		String query = String.valueOf(exchange.getRequestURI().getQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		switch (route.replaceAll("/\\d+$", "/*")) {
		case "GET datasource":
			return data.get("datasources");
		case "GET table": {
			JSONArray tables = new JSONArray();
			for (Object table : (JSONArray) data.get("tables")) {
				if (query.equals("ds_id=" + ((JSONObject) table).get("ds_id"))) {
					tables.add(table);
				}
			}
			return tables;
		}
		case "POST bulk_metadata/bi_server/*":
			return upload(new File(out, "bi_server/" + path[2]), query.contains("remove_old=true"),
					parseMultipart(body, exchange.getRequestHeaders().getFirst("Content-Type")));
		case "POST bulk_metadata/lineage":
			return append(new File(out, "lineage.jsonl"), body, true);
		case "POST bulk_metadata/query_log_ingestion/*":
			return append(new File(out, "query_log/" + path[2] + ".jsonl"), body, false);
		default:
			throw new Failure(404, "Not found: " + route);
		}
	}

	/** Checks every metadata file, then keeps them all; remove_old first empties the folder. */
	private JSONArray upload(File folder, boolean removeOld, Map<String, byte[]> files) throws Exception {
		JSONArray taken = new JSONArray();
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			JSONObject entry = new JSONObject();
			entry.put("name", file.getKey());
			if (file.getKey().endsWith(".png")) {
				entry.put("bytes", file.getValue().length);
			} else {
				entry.put("lines", jsonLines(new String(file.getValue(), StandardCharsets.UTF_8), null).size());
			}
			taken.add(entry);
		}
		folder.mkdirs();
		if (removeOld) {
			for (File old : folder.listFiles()) {
				old.delete();
			}
		}
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			Files.write(new File(folder, file.getKey()).toPath(), file.getValue());
		}
		return taken;
	}

	/** Appends the lines of the body to the file; lineage lines must come from known tables. */
	private JSONObject append(File file, byte[] body, boolean lineage) throws Exception {
		String text = new String(body, StandardCharsets.UTF_8);
		JSONArray lines = jsonLines(text, lineage ? knownTables() : null);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text.trim() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		JSONObject answer = new JSONObject();
		answer.put("lines", lines.size());
		return answer;
	}

	/**
	 * @param knownTables
	 *            when not null, the "dsId.schema.table" keys that each line's source tables must name
	 * @return the non-empty lines, each parsed as a JSON object, or a 400
	 */
	private static JSONArray jsonLines(String text, Set<String> knownTables) throws Failure {
		JSONArray lines = new JSONArray();
		for (String line : text.split("\n")) {
			if (line.isBlank()) {
				continue;
			}
			Object parsed;
			try {
				parsed = new JSONParser().parse(line);
			} catch (ParseException e) {
				parsed = null;
			}
			if (!(parsed instanceof JSONObject)) {
				throw new Failure(400, "Not a JSON object: " + line);
			}
			if (knownTables != null) {
				for (Object source : (JSONArray) ((JSONObject) parsed).get("source_tables")) {
					if (!knownTables.contains(((JSONObject) source).get("key"))) {
						throw new Failure(400, "Unknown source table: " + source);
					}
				}
			}
			lines.add(parsed);
		}
		return lines;
	}

	private Set<String> knownTables() {
		Set<String> keys = new HashSet<>();
		for (Object entry : (JSONArray) data.get("tables")) {
			JSONObject table = (JSONObject) entry;
			keys.add(table.get("ds_id") + "." + table.get("schema_name") + "." + table.get("name"));
		}
		return keys;
	}

	/** The files of a multipart/form-data body by their file names. */
	private static Map<String, byte[]> parseMultipart(byte[] body, String contentType) throws Failure {
		Matcher boundary = BOUNDARY.matcher(String.valueOf(contentType));
		if (!boundary.find()) {
			throw new Failure(400, "Expected multipart/form-data");
		}
		byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		Map<String, byte[]> files = new LinkedHashMap<>();
		int start = indexOf(data, delimiter, 0);
		while (start >= 0 && data[start + delimiter.length] != '-') {
			int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(data, delimiter, headersEnd);
			Matcher name = FILE_NAME.matcher(new String(data, start, Math.max(headersEnd - start, 0), StandardCharsets.ISO_8859_1));
			if (headersEnd < 0 || next < 0 || !name.find()) {
				throw new Failure(400, "Malformed multipart body");
			}
			files.put(new File(name.group(1)).getName(), Arrays.copyOfRange(data, headersEnd + 4, next));
			start = next;
		}
		return files;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
			if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
				return i;
			}
		}
		return -1;
	}
}
