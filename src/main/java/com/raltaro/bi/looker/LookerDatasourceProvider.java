/*
 * Turns the Looker connection list into BIDataSource records and ties each one to a dashboard.
 * getDataSources logs in, fetches the connections, and matches each connection name against the
 * per-dashboard database sets already held in the GBMObjectStore. It pads the list to one source
 * per dashboard and hands leftover dashboards to unmatched sources. It returns the records
 * serialized as a UTF-8 stream and puts the dashboard-to-source map back into the store for later
 * readers. The store must already hold "users", "dashboardIds" and "dashboardDatabaseMap", or the
 * call ends in an IllegalArgumentException.
 */
package com.raltaro.bi.looker;

import com.raltaro.api.models.gbm.BIDataSource;
import com.raltaro.api.utils.ApiUtils;
import com.raltaro.api.utils.DateUtils;
import com.raltaro.api.utils.files.FileUtils;
import com.raltaro.api.utils.gbm.BIDataSourceProvider;
import com.raltaro.api.utils.gbm.GBMConfig;
import com.raltaro.api.utils.gbm.GBMObjectStore;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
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

public class LookerDatasourceProvider implements BIDataSourceProvider {
    
	//Logger
	private Logger logger= Logger.getLogger(LookerDatasourceProvider.class);
	
	//References
    private final String DEFAULT_URL = "api/3.1/login?";
    /**
     * Prefix for every REST path here; DEFAULT_URL is only the login path passed to LookerUtils
     * for the token.
     */
    private final String DEFAULT_API = "api/3.1";
    private final String DATASOURCE_API = "/connections";
    private File baseFolder = null;
    private GBMConfig gbmConfig;
    private GBMObjectStore gbmObjectStore=GBMObjectStore.getStore();
    /**
     * Maps a dashboard id to a data source key, and a later put for the same dashboard overwrites
     * the earlier one. It is never cleared, so repeated getDataSources calls on one instance add
     * to the same map.
     */
    private Map<String,String> dashboardDataSourceMap= new HashMap<String,String>();
  
    
    public LookerDatasourceProvider(File baseFolder, GBMConfig config) {
        setBaseFolder(baseFolder);
        gbmConfig = config;
    }

    @Override
    public InputStream getDataSources() {
		try {

			// A fresh token is fetched on every call and sent as a Bearer header on the
			// connections request.
			String accessToken = LookerUtils.getAccessToken(gbmConfig.getBiApiURL(),DEFAULT_URL,gbmConfig.getClientId(),gbmConfig.getClientSecret());
			HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer " + accessToken, DEFAULT_API + DATASOURCE_API);

			// A non-200 reply returns null rather than an empty stream, so callers must handle
			// null.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				out("\"Got an invalid HTTP Response, returning null.\"");
				out(response);
				return null;
			}
			
			List<BIDataSource> dataSources = new ArrayList<BIDataSource>();
			// These casts are unchecked, so an entry of the wrong type fails only where it is
			// first used, inside the catch below.
			Map<String, String> biUsers =(Map<String,String>)gbmObjectStore.get("users");
			List<String> dashboardIds=(List<String>)gbmObjectStore.get("dashboardIds");
			Map<String,Set<String>> dashboardDatabaseMap=(Map<String,Set<String>>)gbmObjectStore.get("dashboardDatabaseMap");
			// The JSON round trip gives a separate deep copy, so removing matched databases below
			// never changes the map the store holds.
			Gson gson = new Gson(); 
			String jsonString= gson.toJson(dashboardDatabaseMap);
			Type type= new TypeToken<HashMap<String,Set<String>>>(){}.getType();
			HashMap<String,Set<String>> clonedDashboardDatabaseMap=gson.fromJson(jsonString,type);
			int dashboardSize=dashboardIds.size();
			// Dashboards still in this copy have no data source yet; the loop after parsing hands
			// them out in order.
			List<String> dashboardIdsCopy= new ArrayList<String>();
			for(String dash:dashboardIds) {
				dashboardIdsCopy.add(dash);
			}
			Object object= new JSONParser().parse(ApiUtils.convert(response.getEntity().getContent()));
			if (object instanceof JSONArray) {
				JSONArray arr = (JSONArray) object;
				for (int i=0;i<arr.size();i++) {
					JSONObject obj = (JSONObject) arr.get(i);
					// The key is the connection name plus its array index, so duplicate names stay
					// distinct. For example, "Prod" at index 0 gives key "Prod_0" and database
					// "prod". If the copied map holds d1 → {"prod"}, d1 is chosen, "prod" leaves
					// d1's set and d1 leaves the copy list. A second "Prod" connection then finds
					// no match and gets "0".
					String id = obj.get("name").toString()+"_"+i;
					String database= obj.get("name").toString().toLowerCase();
					String dashboardId="";
					for(String dashboard: clonedDashboardDatabaseMap.keySet()) {
						Set<String> dashboardDbSet= clonedDashboardDatabaseMap.get(dashboard);
						if(dashboardDbSet.contains(database)) {
							dashboardId=dashboard;
							dashboardIdsCopy.remove(dashboardId);
							dashboardDbSet.remove(database);
							break;
						}
					}
					// "0" means no dashboard matched; such sources may get a leftover dashboard
					// later.
					if(dashboardId.isEmpty()) {
						dashboardId="0";
					}
					getIndividualDataSource(obj,id,dataSources,biUsers,dashboardId);
				}
				
				// Pads the list to at least one data source per dashboard, reusing the first
				// connection and continuing the key index. For example, 2 connections and 4
				// dashboards add the keys name_2 and name_3. With no connection nothing is padded.
				if(dataSources.size()<dashboardSize && !arr.isEmpty()) {
					for(int i=dataSources.size();i<dashboardSize;i++) {
					JSONObject obj = (JSONObject) arr.get(0);
					String id = obj.get("name").toString()+"_"+i;
					// Padded entries look up dashboards by the connection's "database" field
					// rather than its name.
					String database= obj.get("database").toString().toLowerCase();
					String dashboardId="";
					for(String dashboard: clonedDashboardDatabaseMap.keySet()) {
						Set<String> dashboardDbSet= clonedDashboardDatabaseMap.get(dashboard);
						if(dashboardDbSet.contains(database)) {
							dashboardId=dashboard;
							dashboardIdsCopy.remove(dashboardId);
							dashboardDbSet.remove(database);
							break;
						}
					}
					if(dashboardId.isEmpty()) {
						dashboardId="0";
					}
					getIndividualDataSource(obj,id,dataSources,biUsers,dashboardId);
					}
				}
				
			}else if (object instanceof JSONObject) {
				out("(Skipping) Invalid response! Got a JSONObject");
				out(object);
			}
			
			// Leftover dashboards go to "0" sources in list order. With dashboardIds [d1, d2, d3]
			// and only d1 matched, the first two "0" sources get d2 and then d3.
			for(BIDataSource dataSource:dataSources) {
				if(dataSource.getParent_folder_key().equals("0") && !dashboardIdsCopy.isEmpty()) {
					dataSource.setParent_folder_key(dashboardIdsCopy.get(0));
					this.dashboardDataSourceMap.put(dashboardIdsCopy.get(0), dataSource.getKey());
					dashboardIdsCopy.remove(0);
				}
			}
			
			// The map is published only on success; other code reads it from the store under this
			// name.
			gbmObjectStore.put("dashboardDataSourceMap", dashboardDataSourceMap);
			String serializedString = FileUtils.serialize(dataSources);
			return new ByteArrayInputStream(serializedString.getBytes(StandardCharsets.UTF_8));
		} catch (Exception ex) {
			logger.error("Error Processing > bi_datasource",ex);
			// Every failure, including a missing store entry, reaches the caller as this one
			// unchecked exception type.
			throw new IllegalArgumentException("Error Processing > bi_datasource, exception=" + ex.getMessage());
		}
    }
   

    public File getBaseFolder() {
        return baseFolder;
    }

    private void setBaseFolder(File baseFolder) {
        this.baseFolder = baseFolder;
    }
    
    /**
     * Exceptions are caught and printed here, so a connection with a missing field is skipped
     * without adding a record. The list can then be shorter than the array, which is why padding
     * starts from dataSources.size().
     */
    private void getIndividualDataSource(Object object,String id,List<BIDataSource> dataSources,Map<String, String> biUsers,String folderId) {
		try{
			if (object instanceof JSONObject) {
				logger.info("Constructing data source object");
				JSONObject connectionJsonObject = (JSONObject) object;
				BIDataSource biDataSource = new BIDataSource();
				biDataSource.setKey(id);
				biDataSource.setName(connectionJsonObject.get("name").toString());
				biDataSource.setDescription_at_source(connectionJsonObject.get("name").toString());
				biDataSource.setData_source_type(null);
				biDataSource.setParent_folder_key(folderId);
				
				if(connectionJsonObject.get("created_at") != null) {
					String date= DateUtils.getDateInStringFormat(connectionJsonObject.get("created_at").toString());
					biDataSource.setCreated_at(date);
					
				}else{
					out("Created date not found in: " + connectionJsonObject);
					out("Setting Created date to null");
					biDataSource.setCreated_at(null);
				}
				// The last-updated value is also taken from created_at.
				if(connectionJsonObject.get("created_at") != null) {
					String date= DateUtils.getDateInStringFormat(connectionJsonObject.get("created_at").toString());
					biDataSource.setLast_updated(date);
					
				}else{
					out("Last updated date not found in: " + connectionJsonObject);
					out("Setting Last Updated date to null");
					biDataSource.setLast_updated(null);
				}
				
				// Permissions come from the single owning user, resolved against the store's user
				// map.
				String userId =connectionJsonObject.get("user_id").toString();
				List<String> userIds= new ArrayList<String>();
				userIds.add(userId);
				JSONObject permissions = LookerUtils.getPermissions(userIds,biUsers);
				biDataSource.setPermissions(permissions);
				// This put happens before the record is added, so a failure in the permission
				// lookup above leaves neither the map entry nor the record.
				this.dashboardDataSourceMap.put(biDataSource.getParent_folder_key(), biDataSource.getKey());
				dataSources.add(biDataSource);
				out("Constructing data source object completed: " + biDataSource.toString());
			}else {
				out("Not parsing!! Got an Array");
				out(object);
			}
		}catch(Exception ex) {
			out(ex.getMessage());
		}
        
        
    }
    
   /**
    * Returns the names of all LookML models that have a non-null name. It returns null on a
    * non-200 reply, and an empty list when the body is not an array.
    */
   private List<String> getModels(String accessToken) throws Exception{
    	
    	 HttpResponse response = ApiUtils.doGET(gbmConfig.getBiApiURL(), "Bearer " + accessToken, DEFAULT_API+"/lookml_models/");
    	 List<String> models= new ArrayList<String>();
         if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
               out("Got an invalid HTTP Response, returning null.");
               out(response);
               return null;
         }
          
           final String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
           final JSONParser parser = new JSONParser();
           final Object object = parser.parse(jsonResponse);
           if(object instanceof JSONArray) {
               JSONArray modelsJsonArray = (JSONArray) object;
               for(int i = 0; i < modelsJsonArray.size(); i++) {
            	   JSONObject model = (JSONObject) modelsJsonArray.get(i);
            	   if(model.containsKey("name") && model.get("name")!=null) {
            		   models.add(model.get("name").toString());
            	   }
                  
               }
               return models;
           }else {
         	  return  models;
           }
    }
 

    private void out(Object message) {
        System.out.println(message);
    }
}
