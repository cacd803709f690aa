/*
 * STAND-IN: shared plumbing of the stand-ins for the Looker API and the Raltaro catalog, which
 * can't be had here. Test code only; the connector never uses it.
 */
package com.raltaro.stubs;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP server on localhost that answers every request under one path prefix from a JSON data
 * file. Port 0 takes a free port.
 */
public abstract class StubServer {

	/** An answer with a status other than 200. */
	protected static class Failure extends Exception {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** The data file's content; a test may change it before the requests that read it. */
	public final JSONObject data;
	private final HttpServer server;

	protected StubServer(File dataFile, int port, String prefix) throws IOException, ParseException {
		try (FileReader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
			data = (JSONObject) new JSONParser().parse(reader);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(prefix, exchange -> {
			try {
				String path = exchange.getRequestURI().getPath().substring(prefix.length()).replaceAll("/+$", "");
				send(exchange, 200, answer(exchange, exchange.getRequestMethod() + " " + path));
			} catch (Failure f) {
				send(exchange, f.status, error(f.getMessage()));
			} catch (Exception e) {
				send(exchange, 500, error(String.valueOf(e)));
			}
		});
		server.start();
	}

	/**
	 * @param route
	 *            the method and the path below the prefix, without a trailing "/", e.g. "GET users"
	 * @return a JSON value, a String sent as text or a byte[] sent as a PNG
	 */
	protected abstract Object answer(HttpExchange exchange, String route) throws Exception;

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The entry of the data file's list whose "id" is the given one, or a 404. */
	protected JSONObject find(String list, String id) throws Failure {
		for (Object entry : (JSONArray) data.get(list)) {
			if (String.valueOf(((JSONObject) entry).get("id")).equals(id)) {
				return (JSONObject) entry;
			}
		}
		throw new Failure(404, "No " + list + " with id " + id);
	}

	@SuppressWarnings("unchecked")
	protected static JSONObject error(String message) {
		JSONObject error = new JSONObject();
		error.put("message", message);
		return error;
	}

	private static void send(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes;
		if (body instanceof byte[]) {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			bytes = (byte[]) body;
		} else {
			exchange.getResponseHeaders().set("Content-Type", body instanceof String ? "text/plain" : "application/json");
			String text = body instanceof String ? (String) body : JSONValue.toJSONString(body);
			bytes = text.getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
