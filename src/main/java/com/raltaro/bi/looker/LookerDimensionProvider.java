/*
 * Builds the BIDimension list for every dashboard id held in GBMObjectStore by walking each
 * dashboard's elements and running each element's query through the BI REST API. getDimensions
 * drives the walk, populateBIDimensions turns one query's field list into dimensions and fills the
 * two instance maps, and getDescription looks each dimension up in the explore of the query's
 * model. After the walk both maps are put into the store under dimensionsMap and reportTablesMap,
 * and the list is returned as a UTF-8 stream of its FileUtils serialization. The store must
 * already hold dashboardIds, which LookerFolderProvider.getFolders puts there; without it an empty
 * list is returned.
 */
package com.raltaro.bi.looker;

import com.raltaro.api.models.gbm.BIDimension;
import com.raltaro.api.utils.ApiUtils;
import com.raltaro.api.utils.files.FileUtils;
import com.raltaro.api.utils.gbm.BIDimensionProvider;
import com.raltaro.api.utils.gbm.GBMConfig;
import com.raltaro.api.utils.gbm.GBMObjectStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class LookerDimensionProvider implements BIDimensionProvider {

	private File baseFolder = null;
	private Logger logger = Logger.getLogger(LookerDimensionProvider.class);
	/**
	 * Login path handed to LookerUtils.getAccessToken together with the API base URL and the
	 * client credentials; the request paths below are all appended to DEFAULT_API.
	 */
	private final String DEFAULT_URL = "api/3.1/login?";
	private final String DEFAULT_API = "api/3.1";
	private final String DASHBOARD_API = "/dashboards/";
	private final String PARTIAL_QUERY_API = "/queries/";
	private final String QUERY_API = "/run/json_detail/";
	private static String MERGE_RESULT_API = "/merge_queries/";
	private GBMConfig gbmConfig;
	private GBMObjectStore gbmObjectStore = GBMObjectStore.getStore();
	/**
	 * Maps dashboardId_elementId to the keys of the dimensions found for that element; it lives on
	 * the instance and is never cleared, so repeated getDimensions calls add to it.
	 */
	private Map<String, Set<String>> dashboardDimensionMap = new HashMap<>();

	/**
	 * Maps dashboardId_queryId to the set of dimension names that query returned; a later query
	 * with the same key replaces the earlier set.
	 */
	private Map<String, Set<String>> reportTablesMap = new HashMap<>();

	public LookerDimensionProvider(File baseFolder, GBMConfig config) {
		super();
		this.setBaseFolder(baseFolder);
		this.gbmConfig = config;
	}

	@Override
	public InputStream getDimensions() {
		String accessToken = LookerUtils.getAccessToken(gbmConfig.getBiApiURL(), DEFAULT_URL, gbmConfig.getClientId(), gbmConfig.getClientSecret());
		try {
			// Both values come untyped from the shared store and are cast unchecked;
			// dashboardDataSourceMap must be present once any dimension is built, because
			// populateBIDimensions calls getOrDefault on it and the resulting exception makes this
			// method return null.
			List<String> dashboardIds = (List<String>) gbmObjectStore.get("dashboardIds");
			Map<String, String> dashboardDataSourceMap = (Map<String, String>) gbmObjectStore.get("dashboardDataSourceMap");
			// Keys already added to biDimensionList, shared across all dashboards and queries so
			// each dimension key is listed once per run.
			Set<String> dimensionIds = new HashSet<>();
			List<BIDimension> biDimensionList = new ArrayList<>();
			if (dashboardIds != null) {
				for (String dashboardId : dashboardIds) {
					HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer " + accessToken, DEFAULT_API + DASHBOARD_API + dashboardId);
					// A failed dashboard fetch ends the whole run with null: dimensions gathered
					// so far are dropped and neither map is put into the store.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						out("Got an invalid HTTP Response, returning null.");
						out(response);
						return null;
					}

					String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
					JSONParser parser = new JSONParser();
					Object object = parser.parse(jsonResponse);
					if (object instanceof JSONObject) {
						JSONObject responseObject = (JSONObject) object;
						out("Dashboard ID: " + dashboardId);
						JSONArray dashboardElements = (JSONArray) responseObject.get("dashboard_elements");
						for (int i = 0; i < dashboardElements.size(); i++) {
							//Request a fresh access token for each dashboard element
							accessToken = LookerUtils.getAccessToken(gbmConfig.getBiApiURL(), DEFAULT_URL, gbmConfig.getClientId(), gbmConfig.getClientSecret());
							out(dashboardElements.get(i));
							out("Constructing dimension object");
							JSONObject element = (JSONObject) dashboardElements.get(i);
							JSONObject query = (JSONObject) element.get("query");
							List<String> queryIds = new ArrayList<>();
							// An element with its own query gives that query's id. Otherwise ids
							// come through result_maker: its query id, plus the merged query ids
							// when merge_result_id is set.
							if (query == null) {
								// An element with neither query nor result_maker leaves queryIds
								// empty and contributes nothing.
								JSONObject resultMaker = (JSONObject) element.get("result_maker");
								if (null != resultMaker) {
									query = (JSONObject) resultMaker.get("query");
									String mergeResultId = null;
									if (element.get("merge_result_id") != null) {
										mergeResultId = element.get("merge_result_id").toString();
									}
									// A result_maker with neither a query nor a merge_result_id
									// yields no ids, so the element is skipped.
									if (query == null && mergeResultId == null)
										continue;
									String queryId = query != null ? query.get("id").toString() : null;
									if (queryId != null)
										queryIds.add(queryId);
									if (mergeResultId != null) {

										// Adds the ids returned by LookerUtils.getMergeQueries;
										// query may still be null here, and populateBIDimensions
										// then builds these dimensions without descriptions.
										queryIds.addAll(LookerUtils.getMergeQueries(mergeResultId, gbmConfig.getBiApiURL(), accessToken, DEFAULT_API + MERGE_RESULT_API + mergeResultId));
									}
								}
							} else {
								queryIds.add(query.get("id").toString());
							}

							// The same query, the element's own or result_maker's, is passed for
							// every id, merged ones included, so descriptions resolve against its
							// model.
							for (String queryId : queryIds) {
								populateBIDimensions(dashboardId, element, query, queryId, dimensionIds,
										biDimensionList, dashboardDataSourceMap, accessToken);
							}
						}
						out("Dimensions : " + biDimensionList);
					} else if (object instanceof JSONArray) {
						out("(SKIPPING) Got JSON Array - No parsing available");
						out(object);

					}
				}
			}
			// The maps are put even when no dashboard yielded dimensions, so the store then holds
			// empty maps.
			gbmObjectStore.put("dimensionsMap", dashboardDimensionMap);
			gbmObjectStore.put("reportTablesMap", reportTablesMap);
			String serializedString = FileUtils.serialize(biDimensionList);
			InputStream stream = new ByteArrayInputStream(serializedString.getBytes(StandardCharsets.UTF_8));

			out("Constructed dimension objects completed");

			return stream;
		} catch (Exception ex) {
			out(ex.getMessage());
		}

		out("Returning null - " + "Unable to locate any Dimension(s)");
		return null;
	}

	/**
	 * Runs one query by id and turns each entry of its fields.dimensions array into a BIDimension,
	 * appending unseen keys to biDimensionList and recording element and query mappings in the
	 * instance maps. A non-200 run response skips only this query; other failures throw to
	 * getDimensions, which then returns null.
	 */
	private void populateBIDimensions(String dashboardId, JSONObject element, JSONObject query, String queryId,
									  Set<String> dimensionIds, List<BIDimension> biDimensionList,
									  Map<String, String> dashboardDataSourceMap, String accessToken) throws Exception {

		HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer " + accessToken, DEFAULT_API + PARTIAL_QUERY_API + queryId + QUERY_API);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			out("Got an invalid HTTP Response, returning null.");
			out(response);
			return;
		}
		String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
		JSONParser parser = new JSONParser();
		Object object = parser.parse(jsonResponse);
		JSONObject jsonObject = (JSONObject) object;
		JSONObject fields = (JSONObject) jsonObject.get("fields");
		JSONArray dimensions = (JSONArray) fields.get("dimensions");
		Set<String> tablesNames = new HashSet<>();
		for (int d = 0; d < dimensions.size(); d++) {
			JSONObject dimension = (JSONObject) dimensions.get(d);
			BIDimension biDimension = new BIDimension();
			// The key is the query id with the dimension's index appended as text: query 42, index
			// 3 gives 423.
			biDimension.setKey(queryId + d);
			biDimension.setName(dimension.get("name").toString());
			// Null when the dashboard has no entry in dashboardDataSourceMap.
			biDimension.setData_source_key(dashboardDataSourceMap.getOrDefault(dashboardId, null));
			if (null != query) {
				String description = getDescription(dimension.get("name").toString(), query.get("model").toString(),
						dimension.get("view").toString(), accessToken);
				biDimension.setDescription_at_source(description);
			}
			//Dimensions are mapped per dashboard element, keyed by dashboard id and element id
			mapDimensionToDashboard(dashboardId + "_" + element.get("id").toString(), biDimension.getKey());
			// The element mapping above is recorded every time, but the object is listed only for
			// the first occurrence of its key, so a query shared by several elements adds its
			// dimensions once.
			if (!dimensionIds.contains(biDimension.getKey())) {
				biDimensionList.add(biDimension);
				dimensionIds.add(biDimension.getKey());
			}
			// The set collects the names of the dimensions the query returned.
			tablesNames.add(dimension.get("name").toString());
		}
		if (!tablesNames.isEmpty()) {
			//Report tables are keyed by dashboard id and query id
			reportTablesMap.put(dashboardId + "_" + queryId, tablesNames);
		} else {
			out("No dimensions for query id: " + queryId);
		}

	}

	/**
	 * Fetches the explore named by view in model and searches its fields.dimensions for
	 * dimensionName, ignoring case. A match gives a string of label, description and a source
	 * reference; no match or any exception gives an empty string, while a non-200 response gives
	 * null, which the caller stores as is.
	 */
	private String getDescription(String dimensionName, String model, String view, String accessToken) {
		try {
			HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer " + accessToken,
					DEFAULT_API + "/lookml_models/" + model + "/explores/" + view);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				out("Got an invalid HTTP Response, returning null.");
				out(response);
				return null;
			}

			String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
			JSONParser parser = new JSONParser();
			Object object = parser.parse(jsonResponse);
			JSONObject jObject = (JSONObject) object;
			JSONObject fields = (JSONObject) jObject.get("fields");
			JSONArray dimensions = (JSONArray) fields.get("dimensions");
			for (int i = 0; i < dimensions.size(); i++) {
				JSONObject explore = (JSONObject) dimensions.get(i);
				if (dimensionName.equalsIgnoreCase(explore.get("name").toString())) {
					String tableName = jObject.get("sql_table_name").toString();
					String[] tableNameSplit = tableName.split(" ");
					String description = "";
					if (explore.get("label") != null) {
						description = description + " " + explore.get("label").toString();
					}
					if (explore.get("description") != null)
						description = description + "  -  " + explore.get("description").toString();
					// The reference is the text before the first dot of the first space-separated
					// word of sql_table_name, a dot, then suggest_dimension: sql_table_name
					// db.orders AS o with suggest_dimension orders.id, label Id and description
					// Order id gives " Id  -  Order id  -  @db.orders.id", with the leading space.
					description = description + "  -  @" + tableNameSplit[0].split("\\.")[0] +"." + explore.get("suggest_dimension").toString();

					return description;
				}
			}

		} catch (Exception e) {
			out(e.getMessage());
		}
		return "";
	}

	/**
	 * @return the baseFolder
	 */
	public File getBaseFolder() {
		return baseFolder;
	}

	/**
	 * @param baseFolder the baseFolder to set
	 */
	private void setBaseFolder(File baseFolder) {
		this.baseFolder = baseFolder;
	}

	/**
	 * Adds dimensionKey to the set for dashboardElementKey, creating the set on first use; a
	 * repeated key collapses because the value is a set.
	 */
	private void mapDimensionToDashboard(String dashboardElementKey, String dimensionKey) {
		Set<String> dimensionSet = new HashSet<>();
		if (dashboardDimensionMap.containsKey(dashboardElementKey)) {
			dimensionSet = dashboardDimensionMap.get(dashboardElementKey);
		}
		dimensionSet.add(dimensionKey);
		dashboardDimensionMap.put(dashboardElementKey, dimensionSet);
	}

	/**
	 * Log output goes to standard output rather than the logger.
	 */
	private void out(Object message) {
		System.out.println(message);
	}

}
