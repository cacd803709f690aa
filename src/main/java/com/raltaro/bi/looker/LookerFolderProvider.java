/*
 * Lists the dashboards visible through the BI REST API and turns each one that has a
 * content_metadata_id into a BIFolder, returned as a UTF-8 stream of its FileUtils serialization.
 * getFolders fetches the dashboard list, addFolder fetches each dashboard's detail and builds the
 * folder, and mapDashboardsAndModels with getLookmlModel record which models the dashboard's
 * elements query and which database connection names those models allow. The collected dashboard
 * ids and the three maps are put into GBMObjectStore, where LookerDimensionProvider.getDimensions
 * reads dashboardIds. The store must already hold a users map from user id to the owner value.
 */
package com.raltaro.bi.looker;

import com.raltaro.api.models.gbm.BIFolder;
import com.raltaro.api.utils.ApiUtils;
import com.raltaro.api.utils.DateUtils;
import com.raltaro.api.utils.files.FileUtils;
import com.raltaro.api.utils.gbm.BIFolderProvider;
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

public class LookerFolderProvider implements BIFolderProvider {

	private File baseFolder = null;
	private Logger logger = Logger.getLogger(LookerFolderProvider.class);
	private GBMConfig gbmConfig;
	private static final String DEFAULT_URL = "api/3.1/login?";
	private static final String DEFAULT_API = "api/3.1";
	private static final String DASHBOARDS_API = "/dashboards";
	private static final String CONTENT_METADATA_ID = "content_metadata_id";
	private static final String ID = "id";
	private static final String TITLE = "title";
	private static final String USER_ID = "user_id";
	private static final String CREATED_AT = "created_at";
	private static final String LAST_ACCESSED_AT = "last_accessed_at";
	private static final String PROJECT = "project";
	/**
	 * Instance state filled by addFolder and the mapping methods and never cleared, so a second
	 * getFolders call appends to the same list and maps before putting them into the store again.
	 */
	private List<BIFolder> folders = new ArrayList<>();
	private GBMObjectStore gbmObjectStore = GBMObjectStore.getStore();
	private List<String> dashboardIds = new ArrayList<>();
	/**
	 * dashboardModelMap and modelDashboardMap hold the same dashboard-model pairs in both
	 * directions; dashboardDatabaseMap maps a dashboard id to the union of its models' connection
	 * names.
	 */
	private Map<String, Set<String>> dashboardModelMap = new HashMap<>();
	private Map<String, Set<String>> modelDashboardMap = new HashMap<>();
	private Map<String, Set<String>> dashboardDatabaseMap = new HashMap<>();
	public LookerFolderProvider(File baseFolder, GBMConfig config) {
		super();
		this.setBaseFolder(baseFolder);
		this.gbmConfig = config;
	}
	
	@Override
	public InputStream getFolders() {
		try {
			// If users is absent from the store, the first addFolder call throws and getFolders
			// returns null.
			Map<String,String> biUsers = (Map<String, String>) gbmObjectStore.get("users");
			String accessToken = LookerUtils.getAccessToken(gbmConfig.getBiApiURL(), DEFAULT_URL, gbmConfig.getClientId(),  gbmConfig.getClientSecret());
			HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer "+accessToken, DEFAULT_API+DASHBOARDS_API);
			// A failed list request returns null before anything is put into the store.
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				out("Got an invalid HTTP Response, returning null.");
				out(response);
				return null;
			}

			String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
			JSONParser parser = new JSONParser();
			Object object= parser.parse(jsonResponse);
			if(object instanceof JSONArray) {
				JSONArray foldersJsonArray = (JSONArray) object;
				for(int i = 0; i < foldersJsonArray.size(); i++) {
					JSONObject dashboardJsonObject = (JSONObject) foldersJsonArray.get(i);
					// Dashboards without a content_metadata_id are skipped and get no detail
					// request.
					if (!dashboardJsonObject.containsKey(CONTENT_METADATA_ID) || dashboardJsonObject.get(CONTENT_METADATA_ID) == null) {
						continue;
					}
					addFolder(dashboardJsonObject,biUsers,accessToken);
				}
			}else{
				//if looker api returns only one folder then try to parse it as an Object instead of JSONArray
				JSONObject dashboardJsonObject = (JSONObject) object;
				// The empty branch skips a lone dashboard lacking content_metadata_id, the same
				// rule the loop applies.
				if (!dashboardJsonObject.containsKey(CONTENT_METADATA_ID) || dashboardJsonObject.get(CONTENT_METADATA_ID) == null) {
				} else {
					addFolder(dashboardJsonObject, biUsers, accessToken);
				}
			}
			// The puts happen only after every dashboard is handled; an exception from addFolder
			// jumps to the catch, so nothing is stored and null is returned.
			gbmObjectStore.put("dashboardIds", dashboardIds);
			gbmObjectStore.put("dashboardModelMap", dashboardModelMap);
			gbmObjectStore.put("modelDashboardMap", modelDashboardMap);
			gbmObjectStore.put("dashboardDatabaseMap", dashboardDatabaseMap);
			String serializedString = FileUtils.serialize(folders);
			InputStream stream = new ByteArrayInputStream(serializedString.getBytes(StandardCharsets.UTF_8));
			out("Fetching folders completed");
			return stream;

		}catch (Exception ex) {
			out(ex.getMessage());
			out("Unable to locate any Folders. Returning null");
		}
		return null;
	}

	/**
	 * Takes one entry of the dashboard list, fetches its detail and, when the detail is a JSON
	 * object, adds a BIFolder and the dashboard id and maps the dashboard's models. Owner,
	 * permissions and description come from the list entry, while key, name, dates and elements
	 * come from the detail. Exceptions, such as a missing user_id, reach getFolders.
	 */
	private void addFolder(Object object, Map<String, String> biUsers, String accessToken) throws Exception {
		JSONObject folderJsonObject = (JSONObject) object;
		String dashboardId=folderJsonObject.get(ID).toString();
		//the dashboard detail response can be of JSONObject or JSONArray type
		HttpResponse  response = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer "+accessToken, DEFAULT_API+DASHBOARDS_API + "/" + dashboardId);
		// A dashboard whose detail is refused is left out; the other dashboards are kept.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			out("Error fetching dashboard data with ID: " + folderJsonObject.get(ID).toString());
			out(response);
			return;
		}
		String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
		JSONParser parser = new JSONParser();
		object = parser.parse(jsonResponse);
		if (object instanceof JSONObject) {
			JSONObject responseObject = (JSONObject) object;
			logger.info("Dashboard ID: " + dashboardId);
			BIFolder biFolder = new BIFolder();
			biFolder.setKey(responseObject.get(ID).toString());
			biFolder.setName(responseObject.get(TITLE).toString());
			out("Constructing folder object: " + responseObject.get(TITLE));

			// An unknown user_id leaves the owner null; the id is still passed to
			// LookerUtils.getPermissions below.
			if(biUsers.containsKey(folderJsonObject.get(USER_ID).toString()))
				biFolder.setOwner(biUsers.get(folderJsonObject.get(USER_ID).toString()));
			else {
				out("User doesn't exist with ID: " + folderJsonObject.get(USER_ID));
				out("Setting owner to null");
				biFolder.setOwner(null);
			}

			// A missing created_at or last_accessed_at gives null; present values are reformatted
			// by DateUtils.getDateInStringFormat, and last_accessed_at fills last_updated.
			if (responseObject.get(CREATED_AT) != null) {
				String date = DateUtils.getDateInStringFormat(responseObject.get(CREATED_AT).toString());
				biFolder.setCreated_at(date);
			}else {
				out("Created date not found in: "+responseObject);
				out("Setting Created date to null");
				biFolder.setCreated_at(null);
			}

			if (responseObject.get(LAST_ACCESSED_AT) != null) {
				String date = DateUtils.getDateInStringFormat(responseObject.get(LAST_ACCESSED_AT).toString());
				biFolder.setLast_updated(date);
			}else {
				out("Last updated date not found in: "+responseObject);
				out("Setting Last Updated date to null");
				biFolder.setLast_updated(null);
			}

			// Counts start at zero and every dashboard becomes a top-level folder of type project.
			biFolder.setNum_report_accesses(0);
			biFolder.setNum_reports(0);
			biFolder.setFolder_type(PROJECT);
			biFolder.setParent_folder_key(null);
			List<String> users = new ArrayList<>();
			users.add(folderJsonObject.get(USER_ID).toString());
			JSONObject permissions = LookerUtils.getPermissions(users, biUsers);
			biFolder.setPermissions(permissions);
			// This null is replaced two lines below by the BI base URL joined with /dashboards/
			// and the dashboard id.
			biFolder.setSource_url(null);
			biFolder.setDescription_at_source(folderJsonObject.get(TITLE).toString());
			biFolder.setSource_url(gbmConfig.getBiBaseURL()+"/dashboards/"+dashboardId);
			folders.add(biFolder);
			// The id recorded for LookerDimensionProvider comes from the list entry, while the
			// folder key came from the detail response.
			dashboardIds.add(folderJsonObject.get(ID).toString());
			// Reached only for dashboards whose detail parsed as an object, so only those appear
			// in the model and database maps.
			mapDashboardsAndModels(accessToken, responseObject, dashboardId);
		} else {
			out("Got dashboard JSONArray instead of object");
		}
	}

	//Maps dashboards to models from the dashboard elements already fetched
	private void mapDashboardsAndModels(String accessToken, JSONObject dashboardObject, String dashboardId) {
		// A dashboard without dashboard_elements throws here, which ends getFolders with null.
		JSONArray dashboardElements = (JSONArray) dashboardObject.get("dashboard_elements");
		for (int i = 0; i < dashboardElements.size(); i++) {
			out(dashboardElements.get(i));
			out("Mapping dashboard and Models");
			JSONObject element = (JSONObject) dashboardElements.get(i);
			JSONObject query = (JSONObject) element.get("query");
			// An element is skipped when neither it nor its result_maker carries a query, so
			// merge-only elements add no model.
			if (query == null) {
				JSONObject resultMaker = (JSONObject) element.get("result_maker");
				if (null != resultMaker) {
					query = (JSONObject) resultMaker.get("query");
					if (query == null)
						continue;
				} else {
					continue;
				}
			}
			// Both maps create a set on a key's first use and add to it afterwards, so repeated
			// models or dashboards collapse.
			String model = query.get("model").toString();
			//Map dashboard to models
			Set<String> models = new HashSet<>();
			if (dashboardModelMap.containsKey(dashboardId)) {
				models = dashboardModelMap.get(dashboardId);
			}
			models.add(model);
			dashboardModelMap.put(dashboardId, models);

			//Map model to dashboards
			Set<String> dashboards = new HashSet<>();
			if (modelDashboardMap.containsKey(model)) {
				dashboards = modelDashboardMap.get(model);
			}
			dashboards.add(dashboardId);
			modelDashboardMap.put(model, dashboards);
			//Get lookml model and get databases
			getLookmlModel(accessToken, dashboardId, model);

		}
	}

	/**
	 * Fetches the model and adds its allowed_db_connection_names to the dashboard's database set:
	 * models allowing a, b and b give {a, b}. It runs once per element, so a model used by several
	 * elements is fetched each time. A non-200 response is thrown as IllegalArgumentException and,
	 * like parse errors, caught here, leaving the map unchanged and the run going.
	 */
	private void getLookmlModel(String accessToken, String dashboardId, String model) {
		try {
			HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer "+accessToken, DEFAULT_API + "/lookml_models/" + model);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IllegalArgumentException("Error fetching model data with name: " + model);
			}
			String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
			JSONParser parser = new JSONParser();
			Object object = parser.parse(jsonResponse);
			if(object instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) object;
				JSONArray dbs = (JSONArray) jsonObject.get("allowed_db_connection_names");

				Set<String> databases = new HashSet<>();
				if (dashboardDatabaseMap.containsKey(dashboardId)) {
					databases = dashboardDatabaseMap.get(dashboardId);
				}
				databases.addAll(dbs);
				dashboardDatabaseMap.put(dashboardId, databases);
			} else {
				out("Expected JSON object but instead got a JSON Array");
			}

		} catch (Exception e) {
			out("Error parsing lookml model");
			out(e.getMessage());
		}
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
	 * Log output goes to standard output; only the dashboard id line in addFolder uses the logger.
	 */
	private void out(Object message) {
		System.out.println(message);
	}

}
