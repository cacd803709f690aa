/*
 * Builds BIMeasure records from the BI server's REST API by logging in with the configured client
 * credentials and reading the dashboard ids and the dashboard-to-data-source map that an earlier
 * step put in the shared GBMObjectStore. For each dashboard it walks the elements, collects their
 * query ids (own query, result_maker query, merged queries) and runs each query to read its
 * measure fields. populateBIMeasures then turns each measure into a BIMeasure, deduplicated by
 * key, and records which keys each dashboard element uses. That element-to-measures map is put in
 * the store as "measuresMap" for LookerReportProvider. The measures are returned as a serialized
 * UTF-8 stream, or null on any exception.
 */
package com.raltaro.bi.looker;

import com.raltaro.api.models.gbm.BIMeasure;
import com.raltaro.api.utils.ApiUtils;
import com.raltaro.api.utils.files.FileUtils;
import com.raltaro.api.utils.gbm.BIMeasureProvider;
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
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class LookerMeasureProvider implements BIMeasureProvider {
    /**
     * Only stored by the constructor and returned by getBaseFolder; no request uses it.
     */
    private File baseFolder = null;
    private Logger logger = Logger.getLogger(LookerMeasureProvider.class);
    /**
     * Login path passed with the client id and secret to LookerUtils.getAccessToken, which
     * supplies the bearer token for every GET below.
     */
    private static final String DEFAULT_URL = "api/3.1/login?";

    private static String DEFAULT_API = "api/3.1";
    private static String DASHBOARD_API = "/dashboards/";
    /**
     * Path pieces are joined as DEFAULT_API + PARTIAL_QUERY_API + id + QUERY_API, so query "42" is
     * run at "api/3.1/queries/42/run/json_detail/".
     */
    private final String PARTIAL_QUERY_API = "/queries/";
    private final String QUERY_API = "/run/json_detail/";
    private static String MERGE_RESULT_API = "/merge_queries/";

    private GBMConfig gbmConfig;
    /**
     * Shared store for handing results between providers; this class reads two entries and writes
     * "measuresMap".
     */
    private GBMObjectStore gbmObjectStore = GBMObjectStore.getStore();
    /**
     * Maps "dashboardId_elementId" to the measure keys that element uses. It is an instance field
     * that is never cleared, so repeated getMeasures calls on one instance add to the same map.
     */
    private Map<String, Set<String>> dashboardMeasureMap = new HashMap<String, Set<String>>();
    /**
     * Replaced by the store's entry at the start of getMeasures, before populateBIMeasures reads
     * it.
     */
    private Map<String, String> dashboardDataSourceMap = new HashMap<String, String>();

    public LookerMeasureProvider(File baseFolder, GBMConfig config) {
        setBaseFolder(baseFolder);
        gbmConfig = config;
    }

    @Override
    public InputStream getMeasures() {
        String accessToken = LookerUtils.getAccessToken(gbmConfig.getBiApiURL(), DEFAULT_URL, gbmConfig.getClientId(), gbmConfig.getClientSecret());
        try {
            // Both entries must be in the store before this runs. With no "dashboardIds", the loop
            // is skipped and an empty list and map are still stored and returned.
            List<String> dashboardIds = (List<String>) gbmObjectStore.get("dashboardIds");
            dashboardDataSourceMap = (Map<String, String>) gbmObjectStore.get("dashboardDataSourceMap");
            Set<String> measureIds = new HashSet<String>();
            List<BIMeasure> biMeasureList = new ArrayList<BIMeasure>();
            if (dashboardIds != null) {
                for (String dashboardId : dashboardIds) {
                    HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer " + accessToken, DEFAULT_API + DASHBOARD_API + dashboardId);
                    // A non-200 dashboard is logged and skipped, and the remaining dashboards are
                    // still read.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
                        JSONParser parser = new JSONParser();
                        Object object = parser.parse(jsonResponse);
                        if (object instanceof JSONObject) {
                            JSONObject responseObject = (JSONObject) object;
                            out("Dashboard ID: " + dashboardId);
                            // A dashboard object without "dashboard_elements" throws here. The
                            // outer catch then returns null for the whole call, not just for this
                            // dashboard.
                            JSONArray dashboardElements = (JSONArray) responseObject.get("dashboard_elements");
                            for (int i = 0; i < dashboardElements.size(); i++) {
                                // Fresh token per element, so the query runs, merge lookups and
                                // description lookups for this element all use it.
                                accessToken = LookerUtils.getAccessToken(gbmConfig.getBiApiURL(), DEFAULT_URL, gbmConfig.getClientId(), gbmConfig.getClientSecret());
                                out(dashboardElements.get(i));
                                out("Constructing Measure object");
                                JSONObject element = (JSONObject) dashboardElements.get(i);
                                JSONObject query = (JSONObject) element.get("query");
                                List<String> queryIds = new ArrayList<>();
                                // An element with its own query gives that query's id. Otherwise
                                // this branch falls back to result_maker's query and/or
                                // merge_result_id. An element with neither is skipped.
                                if (query == null) {
                                    JSONObject resultMaker = (JSONObject) element.get("result_maker");
                                    if (resultMaker == null)  {
                                        continue;
                                    }
                                    query = (JSONObject) resultMaker.get("query");
                                    String mergeResultId = null;
                                    if (element.get("merge_result_id") != null) {
                                        mergeResultId = element.get("merge_result_id").toString();
                                    }

                                    if (query == null && mergeResultId == null) {
                                        continue;
                                    }

                                    String queryId = query != null ? query.get("id").toString() : null;
                                    if (queryId != null) {
                                        queryIds.add(queryId);
                                    }
                                    if (mergeResultId != null) {
                                        // Merged query ids are added after the result_maker query
                                        // id when both exist, so each query in the merge is run
                                        // and read separately.
                                        queryIds.addAll(LookerUtils.getMergeQueries(mergeResultId, gbmConfig.getBiApiURL(), accessToken, DEFAULT_API + MERGE_RESULT_API + mergeResultId));
                                    }
                                } else {
                                    queryIds.add(query.get("id").toString());
                                }

                                for (String queryId : queryIds) {
                                    // Returns null on a non-200 response or a failure; that query
                                    // is skipped and the other ids still run.
                                    Object responseObj = fetchQueryById(queryId, accessToken);
                                    if (responseObj == null) {
                                        continue;
                                    }
                                    // Here "query" is the element's own or the result_maker query.
                                    // It is null for a merge-only element, which switches key
                                    // generation to random UUIDs.
                                    populateBIMeasures(dashboardId, element, responseObj, query, queryId, measureIds, biMeasureList, accessToken);
                                }
                            }
                            out("Measures : " + biMeasureList);
                        } else if (object instanceof JSONArray) {
                            out("(SKIPPING) Got JSON Array - No parsing available");
                            out(object);
                        }
                    } else {
                        out("(Skipping) Got an invalid response from server");
                        out(response);
                    }
                }
            }
            // Written even when no measures were found, replacing any earlier "measuresMap" in the
            // store.
            gbmObjectStore.put("measuresMap", dashboardMeasureMap);
            String serializedString = FileUtils.serialize(biMeasureList);
            InputStream stream = new ByteArrayInputStream(serializedString.getBytes(StandardCharsets.UTF_8));
            out("Construction of measure objects completed");
            return stream;
        } catch (Exception ex) {
            // Any exception discards every measure built so far. Callers get null rather than a
            // partial list.
            out(ex.getMessage());
            out("Returning null - Unable to locate any Measure(s)");
            return null;
        }
    }

    /**
     * Reads "fields.measures" from one query run response and builds one BIMeasure per entry. Its
     * expression is the measure's type, its data source comes from the dashboard, and a
     * description is added when the element query is known. Every key is recorded against the
     * element before the duplicate check. An exception stops this response: measures already added
     * stay, later ones in the array are lost, and the caller carries on.
     */
    private void populateBIMeasures(String dashboardId, JSONObject dashboardElement, Object responseObject, JSONObject query, String queryId, Set<String> measureIds, List<BIMeasure> biMeasureList, String accessToken) {
        try {
            JSONObject jsonObject = (JSONObject) responseObject;
            JSONObject fields = (JSONObject) jsonObject.get("fields");
            JSONArray measures = (JSONArray) fields.get("measures");
            for (int k = 0; k < measures.size(); k++) {
                JSONObject measure = (JSONObject) measures.get(k);
                BIMeasure biMeasure = new BIMeasure();

                // Example: query id "42" (the query run, a merged one too), view "orders" (the
                // element's query's), measure index 2 gives "42orders2". Such keys repeat for the
                // same query on another dashboard and are deduplicated by measureIds, while UUID
                // keys never match.
                if (query != null) {
                    biMeasure.setKey(queryId + query.get("view").toString() + k);
                } else {
                    biMeasure.setKey(UUID.randomUUID().toString());
                }
                biMeasure.setName(measure.get("name").toString());
                // Data source key is per dashboard, so all measures on one dashboard share it. It
                // is null when the dashboard has no entry.
                biMeasure.setData_source_key(dashboardDataSourceMap.getOrDefault(dashboardId, null));
                biMeasure.setExpression(measure.get("type").toString());
                // The lookup needs the model, which comes only from the element or result_maker
                // query. So merge-only elements get no description.
                if (query != null) {
                    String description =
                            getDescription(
                                    measure.get("name").toString(),
                                    query.get("model").toString(),
                                    measure.get("view").toString(),
                                    accessToken
                            );
                    biMeasure.setDescription_at_source(description);
                }
                biMeasure.setFact_keys(null);
                // Mapping before the dedup check lets an element that reuses an already-listed
                // measure still carry that key in its report.
                mapMeasuresToDashboard(dashboardId + "_" + dashboardElement.get("id").toString(), biMeasure.getKey());
                // measureIds lives for one getMeasures call, so a key seen on any earlier
                // dashboard or element is not added twice.
                if (!measureIds.contains(biMeasure.getKey())) {
                    biMeasureList.add(biMeasure);
                    measureIds.add(biMeasure.getKey());
                }
            }
        } catch (Exception e) {
            out("Error populating BI Measure");
        }
    }

    /**
     * Runs a saved query through the json_detail endpoint and returns the parsed JSON, which may
     * be an object or an array. It returns null on a non-200 status or any exception. An array
     * result makes the JSONObject cast in populateBIMeasures throw, and that catch handles it.
     */
    private Object fetchQueryById(String id, String accessToken) {
        try {
            HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer " + accessToken, DEFAULT_API + PARTIAL_QUERY_API + id + QUERY_API);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                out("Got an invalid HTTP Response, returning null.");
                out(response);
                return null;
            } else {
                String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
                JSONParser parser = new JSONParser();
                return parser.parse(jsonResponse);
            }
        } catch (Exception e) {
            out("Error fetching query with id: " + id);
            out(e.getMessage());
        }
        return null;
    }

    /**
     * Get-or-create per element key. Example: adding "42orders0" then "42orders1" under "12_5"
     * leaves a set holding both, and adding "42orders0" again changes nothing.
     */
    private void mapMeasuresToDashboard(String dashboardElementKey, String measureKey) {
        Set<String> measureSet = new HashSet<String>();
        if (dashboardMeasureMap.containsKey(dashboardElementKey)) {
            measureSet = dashboardMeasureMap.get(dashboardElementKey);
        }
        measureSet.add(measureKey);
        dashboardMeasureMap.put(dashboardElementKey, measureSet);
    }

    private String getDescription(String measureName, String model, String view, String accessToken) {
        try {
            HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer " + accessToken, DEFAULT_API + "/lookml_models/" + model + "/explores/" + view);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                out("Got an invalid HTTP Response, returning null.");
                out(response);
                return null;
            } else {
                String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
                JSONParser parser = new JSONParser();
                Object object = parser.parse(jsonResponse);
                JSONObject jObject = (JSONObject) object;
                JSONObject fields = (JSONObject) jObject.get("fields");
                JSONArray measures = (JSONArray) fields.get("measures");
                for (int i = 0; i < measures.size(); i++) {
                    JSONObject explore = (JSONObject) measures.get(i);
                    if (measureName.equalsIgnoreCase(explore.get("name").toString())) {
                        String tableName = jObject.get("sql_table_name").toString();
                        // Keeps the text before the first space, then before the first dot.
                        // Example: "sales.orders AS o" gives "sales". With suggest_dimension
                        // "orders.amount", label "Total" and no description, the result is "Total
                        // -  @sales.orders.amount".
                        String tableNameSplit[] = tableName.split(" ");
                        String description = "";
                        if (explore.get("label") != null) {
                            description += explore.get("label").toString();
                        }
                        if (explore.get("description") != null) {
                            description += "  -  " + explore.get("description").toString();
                        }
                        description += "  -  @" + tableNameSplit[0].split("\\.")[0] + "." + explore.get("suggest_dimension").toString();
                        return description;
                    }
                }
                return "";
            }
        } catch (Exception e) {
            out(e.getMessage());
        }

        return "";
    }

    public File getBaseFolder() {
        return baseFolder;
    }

    private void setBaseFolder(File baseFolder) {
        this.baseFolder = baseFolder;
    }

    /**
     * All progress and error output goes to standard output.
     */
    private void out(Object value) {
        System.out.println(value);
    }

}
