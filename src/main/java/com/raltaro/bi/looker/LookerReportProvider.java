/*
 * Builds one BIReport per dashboard element by fetching each dashboard listed in the shared
 * GBMObjectStore. It joins each element with results that earlier steps put in the store: the user
 * map, the dimension and measure key maps, and the data-source map. So it must run after those
 * entries, including the "measuresMap" written by LookerMeasureProvider, are present. Report keys
 * are "dashboardId_queryId", and a merged element uses its first merged query. It puts an
 * element-to-report key map in the store and returns the reports as a serialized UTF-8 stream, or
 * null on any exception.
 */
package com.raltaro.bi.looker;

import com.raltaro.api.models.gbm.BIReport;
import com.raltaro.api.utils.ApiUtils;
import com.raltaro.api.utils.DateUtils;
import com.raltaro.api.utils.files.FileUtils;
import com.raltaro.api.utils.gbm.BIReportProvider;
import com.raltaro.api.utils.gbm.GBMConfig;
import com.raltaro.api.utils.gbm.GBMObjectStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class LookerReportProvider implements BIReportProvider {
    private File baseFolder = null;
    private Logger logger = Logger.getLogger(LookerReportProvider.class);

    private GBMConfig gbmConfig;

    private static final String DEFAULT_URL = "api/3.1/login?";
    private static String DEFAULT_API = "api/3.1";
    private static String DASHBOARD_API = "/dashboards/";
    private static String MERGE_RESULT_API = "/merge_queries/";
    /**
     * Replaced by the store's "dashboardIds" in getReports. If that entry is absent, the loop
     * throws and the method returns null.
     */
    private List<String> dashboardIds = new ArrayList<>();
    /**
     * Maps "dashboardId_elementId" to the report key. Example: element "5" on dashboard "12" with
     * query "42" maps "12_5" to "12_42".
     */
    private Map<String, String> dashboardDashboardElementMap = new HashMap<>();
    private GBMObjectStore gbmObjectStore = GBMObjectStore.getStore();

    public LookerReportProvider(File baseFolder, GBMConfig config) {
        setBaseFolder(baseFolder);
        gbmConfig = config;
    }

    @Override
    public InputStream getReports() {
        List<BIReport> biReports = new ArrayList<BIReport>();
        dashboardIds = (List<String>) gbmObjectStore.get("dashboardIds");
        // Keyed by user id string. The value becomes the report owner and is passed to
        // LookerUtils.getPermissions.
        Map<String, String> biUsers = (Map<String, String>) gbmObjectStore.get("users");
        Map<String, Set<String>> dimensionsMap = (Map<String, Set<String>>) gbmObjectStore.get("dimensionsMap");
        Map<String, Set<String>> measuresMap = (Map<String, Set<String>>) gbmObjectStore.get("measuresMap");
        Map<String, String> dashboardDataSourceMap = (Map<String, String>) gbmObjectStore.get("dashboardDataSourceMap");
        try {
            // One token serves the whole run. The measure provider, by contrast, fetches a new
            // token per element.
            String accessToken = LookerUtils.getAccessToken(gbmConfig.getBiApiURL(), DEFAULT_URL, gbmConfig.getClientId(), gbmConfig.getClientSecret());
            for (String dashboardId : dashboardIds) {
                out("Scanning dashboardId=" + dashboardId);
                HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer " + accessToken, DEFAULT_API + DASHBOARD_API + dashboardId);
                // Non-200 dashboards are skipped with no log line.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
                    JSONParser parser = new JSONParser();
                    Object object = parser.parse(jsonResponse);
                    if (object instanceof JSONObject) {
                        JSONObject responseObject = (JSONObject) object;
                        out("Dashboard ID: " + dashboardId);
                        JSONArray dashboardElements = (JSONArray) responseObject.get("dashboard_elements");
                        for (int i = 0; i < dashboardElements.size(); i++) {
                            out(dashboardElements.get(i));
                            out("Constructing Measure object");
                            JSONObject dashboardElement = (JSONObject) dashboardElements.get(i);
                            JSONObject query = (JSONObject) dashboardElement.get("query");
                            if (query == null) {
                                JSONObject resultMaker = (JSONObject) dashboardElement.get("result_maker");
                                if (resultMaker == null)  {
                                    continue;
                                }
                                query = (JSONObject) resultMaker.get("query");
                            }

                            // Checked even when the element has its own query. So a merge id
                            // always decides the report key here, while the measure provider reads
                            // merges only for elements without a query.
                            String mergeResultId = null;
                            if (dashboardElement.get("merge_result_id") != null) {
                                mergeResultId = dashboardElement.get("merge_result_id").toString();
                            }


                            if (query == null && mergeResultId == null) {
                                continue;
                            }

                            String queryId = query != null ? query.get("id").toString() : null;
                            if (mergeResultId != null) {
                                List<String> queryIds = LookerUtils.getMergeQueries(mergeResultId, gbmConfig.getBiApiURL(), accessToken, DEFAULT_API + MERGE_RESULT_API + mergeResultId);
                                // The first merged query id replaces the element's own id.
                                // getMergeQueries must return at least one id, or the index error
                                // ends the run with null.
                                queryId = queryIds.get(0);
                            }

                            BIReport biReport = new BIReport();
                            String dashboardElementId = dashboardElement.get("id").toString();
                            // Example: dashboard "12", query "42" gives "12_42". Two elements on
                            // one dashboard that share a query get the same key.
                            biReport.setKey(dashboardId + "_" + queryId);
                            // Name comes from the attached look's title, then the element title,
                            // then "NA". The description always uses the element title, or "".
                            if (dashboardElement.get("look") != null) {
                                JSONObject look = (JSONObject) dashboardElement.get("look");
                                biReport.setName(look.get("title").toString());
                            } else {
                                biReport.setName(dashboardElement.get("title") != null ? dashboardElement.get("title").toString() : "NA");
                            }
                            biReport.setDescription_at_source(dashboardElement.get("title") != null ? dashboardElement.get("title").toString() : "");
                            out("Parsing report data");
                            out(dashboardId + ":dashboard.title : " + dashboardElement.get("title"));

                            JSONObject visConfig = query != null ? (JSONObject) query.get("vis_config") : null;

                            // The type is "simple" only when vis_config.type is "table", ignoring
                            // case. A missing query, vis_config or type, or any other type, gives
                            // "dashboard".
                            if (visConfig == null || visConfig.get("type") == null) {
                                biReport.setReport_type("dashboard");
                            } else {
                                biReport.setReport_type(visConfig != null && visConfig.get("type").toString().equalsIgnoreCase("table") ? "simple" : "dashboard");
                            }

                            // Owner is the dashboard's user_id, not the element's, so every report
                            // on a dashboard gets the same owner.
                            if (biUsers.containsKey(responseObject.get("user_id").toString())) {
                                biReport.setOwner(biUsers.get(responseObject.get("user_id").toString()));
                            } else {
                                out("Owner not found in: " + dashboardElement);
                                out("Setting Owner to null");
                                biReport.setOwner(null);
                            }
                            if (dashboardElement.get("created_at") != null) {
                                // Dates are converted by DateUtils.getDateInStringFormat; a
                                // missing timestamp leaves the field null.
                                String date = DateUtils.getDateInStringFormat(dashboardElement.get("created_at").toString());
                                biReport.setCreated_at(date);
                            } else {
                                out("Created date not found in: " + dashboardElement);
                                out("Setting Created date to null");
                                biReport.setCreated_at(null);
                            }
                            if (dashboardElement.get("updated_at") != null) {
                                String date = DateUtils.getDateInStringFormat(dashboardElement.get("updated_at").toString());
                                biReport.setLast_updated(date);
                            } else {
                                out("Last updated date not found in: " + dashboardElement);
                                out("Setting Last Updated date to null");
                                biReport.setLast_updated(null);
                            }
                            // The dashboard's id is used as the report's parent folder key.
                            biReport.setParent_folder_key(responseObject.get("id").toString());
                            // A one-element array, which holds null when the dashboard has no data
                            // source entry.
                            biReport.setData_source_keys(new String[] { dashboardDataSourceMap.getOrDefault(dashboardId, null) });
                            List<String> userIds = new ArrayList<>();
                            String userId = responseObject.get("user_id").toString();
                            userIds.add(userId);
                            // Permissions are built from the dashboard owner's id alone.
                            JSONObject permissions = LookerUtils.getPermissions(userIds, biUsers);
                            biReport.setPermissions(permissions);
                            // Looked up by the same "dashboardId_elementId" key that the measure
                            // provider's mapMeasuresToDashboard writes. A missing map or key
                            // leaves dimension_keys unset.
                            if (dimensionsMap != null && dimensionsMap.containsKey(dashboardId + "_" + dashboardElementId)) {
                                Set<String> dimensionsSet = dimensionsMap.get(dashboardId + "_" + dashboardElementId);
                                String[] dimensionsArray = dimensionsSet.stream().toArray(String[]::new);
                                biReport.setDimension_keys(dimensionsArray);
                            }

                            if (measuresMap != null && measuresMap.containsKey(dashboardId + "_" + dashboardElementId)) {
                                Set<String> measuresSet = measuresMap.get(dashboardId + "_" + dashboardElementId);
                                String[] measuresArray = measuresSet.stream().toArray(String[]::new);
                                biReport.setMeasure_keys(measuresArray);
                            }

                            // share_url is read from the element or result_maker query; merge-only
                            // elements get "".
                            biReport.setSource_url(query != null ? query.get("share_url").toString() : "");

                            biReports.add(biReport);
                            // Records which report each element became, so later steps can go from
                            // an element key to a report key.
                            if (queryId != null) {
                                dashboardDashboardElementMap.put(dashboardId + "_" + dashboardElement.get("id").toString(), dashboardId + "_" + queryId);
                            }

                            out("Parsing report data Completed");
                        }
                        out("Reports : " + dashboardIds);
                    } else if (object instanceof JSONArray) {
                        out("(SKIPPING) Got JSON Array - No parsing available");
                        out(object);
                    }
                }
            }
            // Put once after all dashboards are read, so a failure part-way leaves the store
            // without this entry.
            gbmObjectStore.put("dashboardDashboardElementMap", dashboardDashboardElementMap);
            out("Reports: " + biReports);
            String serializedString = FileUtils.serialize(biReports);
            return new ByteArrayInputStream(serializedString.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // Any exception discards every report built so far and the method returns null.
            out(ex.getMessage());
            out("\"Returning 'null' - Unable to locate anything here!\"");
        }
        return null;
    }

    public File getBaseFolder() {
        return baseFolder;
    }

    private void setBaseFolder(File baseFolder) {
        this.baseFolder = baseFolder;
    }

    private void out(Object value) {
        System.out.println(value);
    }
}
