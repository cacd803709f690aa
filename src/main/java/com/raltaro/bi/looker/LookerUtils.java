/*
 * Static helpers for the BI REST API. getAccessToken logs in with client credentials and returns
 * the access token. getMergeQueries fetches a merge result and lists its source query ids.
 * getPermissions turns user ids into emails under a "view" key. Failures in the two request
 * helpers are printed to stdout and come back as empty results, an empty string or an empty list,
 * rather than exceptions.
 */
package com.raltaro.bi.looker;

import com.raltaro.api.utils.ApiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class LookerUtils {
	private static final Logger logger = Logger.getLogger(LookerUtils.class);

	private LookerUtils() {
	}

	@SuppressWarnings("unchecked")
	public static String getAccessToken(String baseUrl, String defaultUrl, String clientId, String clientSecret) {
		try {
			// The credentials go into the POST URL as query parameters, appended with no encoding.
			// For example, "api/3.1/login?" with client X and secret Y gives
			// "api/3.1/login?client_id=X&client_secret=Y".
			String partialURL = defaultUrl + "client_id=" + clientId + "&client_secret=" + clientSecret;
			HttpResponse responseMsg = ApiUtils.doPOST(baseUrl, null, partialURL);
			JSONParser parser = new JSONParser();
			// The HTTP status is not checked here. A body that is not a JSON object throws
			// ClassCastException, and the method returns "".
			JSONObject responseObj = (JSONObject) parser.parse(ApiUtils.convert(responseMsg.getEntity().getContent()));
			if (responseObj.containsKey("access_token")) {
				return responseObj.get("access_token").toString();
			} else
				out("Error fetching initial token");
		} catch (Exception e) {
			out(e.getMessage());
		}

		return "";
	}

	@SuppressWarnings({ "unused", "unchecked" })
	public static JSONObject getPermissions(List<String> userIds, Map<String, String> biUsers) {
		JSONObject permissions = new JSONObject();
		List<String> allow = new ArrayList<>();
		List<String> writeAllow = new ArrayList<>();

		String user;
		String userId;

		if (userIds != null) {
			for (int i = 0; i < userIds.size(); i++) {
				userId = userIds.get(i);
				if (biUsers.containsKey(userId)) {
					user = biUsers.get(userId);
					allow.add(user);
				} else
					out("Could not find user with ID: " + userId);
			}
		}

		if (!allow.isEmpty())
			permissions.put("view", allow);

		if (!writeAllow.isEmpty())
			permissions.put("write", writeAllow);

		return permissions;
	}

	@SuppressWarnings("unchecked")
	public static List<String> getMergeQueries(String mergeResultId, String baseUrl, String accessToken,
			String uri) {
		List<String> sourceQueries = new ArrayList<>();
		try {
			// uri is the full request path; mergeResultId is used only in the messages.
			HttpResponse httpResponse = ApiUtils.doGET(baseUrl, "Bearer " + accessToken, uri);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String responseString = ApiUtils.convert(httpResponse.getEntity().getContent());

				JSONParser parser = new JSONParser();
				Object obj = parser.parse(responseString);
				if (obj instanceof JSONObject) {
					JSONObject jsonObj = (JSONObject) obj;
					// A response without "source_queries" yields null here. The loop then throws
					// NullPointerException, the catch prints it, and the method returns an empty
					// list.
					JSONArray queries = (JSONArray) jsonObj.get("source_queries");

					for (int i = 0; i < queries.size(); i++) {
						JSONObject queryDetails = (JSONObject) queries.get(i);
						sourceQueries.add(queryDetails.get("query_id").toString());
					}
				} else {
					out("Error parsing data for Merge Request: " + mergeResultId);
				}
			} else {
				out("Error fetching data for Merge Request: " + mergeResultId);
			}
		} catch (Exception e) {
			out(e.getMessage());
		}
		// The list may be partly filled if an element fails partway through the loop.
		return sourceQueries;
	}

	private static void out(Object str) {
		System.out.println(str);
	}

}
