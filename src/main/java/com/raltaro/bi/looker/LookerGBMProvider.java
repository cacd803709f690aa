package com.raltaro.bi.looker;

import com.raltaro.api.models.RaltaroTable;
import com.raltaro.api.utils.ApiUtils;
import com.raltaro.api.utils.gbm.BIAttributeProvider;
import com.raltaro.api.utils.gbm.BIDataColumnProvider;
import com.raltaro.api.utils.gbm.BIDataSourceProvider;
import com.raltaro.api.utils.gbm.BIDataTableProvider;
import com.raltaro.api.utils.gbm.BIDimensionProvider;
import com.raltaro.api.utils.gbm.BIFactProvider;
import com.raltaro.api.utils.gbm.BIFolderProvider;
import com.raltaro.api.utils.gbm.BIImageProvider;
import com.raltaro.api.utils.gbm.BILogicalTableProvider;
import com.raltaro.api.utils.gbm.BIMeasureProvider;
import com.raltaro.api.utils.gbm.BIReportProvider;
import com.raltaro.api.utils.gbm.BIUserProvider;
import com.raltaro.api.utils.gbm.GBMObjectStore;
import com.raltaro.api.utils.gbm.GBMProviderFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Class that calls and initializes Looker data extractor/provider.<br>
 * 
 */
public class LookerGBMProvider extends GBMProviderFactory {

    private final Logger logger                = Logger.getLogger(LookerGBMProvider.class);
	
    private final String DEFAULT_URL	   	   = "api/3.1/login?";
    private final String DEFAULT_API	       = "api/3.1";
    
    
	/** The provider for folders */
	private LookerFolderProvider     folderProvider;
	
	/** The provider for users */
	private LookerUserProvider       userProvider;
	
	/** The provider for data sources/sources/connections */
	private LookerDatasourceProvider dataSourceProvider;
	
	/** The provider for dimensions */
	private LookerDimensionProvider  dimProvider;

	/** The provider for measures. */
	private LookerMeasureProvider    measureProvider;

	/** The provider for reports. */
	private LookerReportProvider     reportProvider;

	/** The provider for images. */
	private LookerImageProvider      imageProvider;
	
	/** The Raltaro API helper. */
	ApiUtils apiUtils;
	
	/** The data store.*/
	private GBMObjectStore gbmObjectStore;
	
	/**
	 * Constructor
	 */
	public LookerGBMProvider() {
		apiUtils = new ApiUtils();
		gbmObjectStore = GBMObjectStore.getStore();
	}
	
	@Override
	public void setupProviders() throws Exception {

		String lookerFilesBaseFolder = this.getConfig().getProperties().getProperty("looker_files_base_folder");

		out("Verifying looker_files_base_folder=" + lookerFilesBaseFolder);
		
		// Providers get no base folder. The looker_files_base_folder property is only printed,
		// never passed on.
		initializeProviders(null);
	}

	/**
	 * Setup the report to list of tables for lineage and posts it to Raltaro.
	 */
	@Override
	public void generateLineage() {
		try {
			// Data sources are fetched once per run and reused for every report.
			List<RaltaroTable> dataSources = apiUtils.getDataSources();
			out("generateLineage() started");
			@SuppressWarnings("unchecked")
			//get the reportIds i.e. dashboardId_queryId as key and associated tables as value data
			Map<String, Set<String>> reportTableMap     = (Map<String, Set<String>>) gbmObjectStore.get("reportTablesMap");
			@SuppressWarnings("unchecked")
			//get the dashboard id as key and associate databases as value data
			Map<String, Set<String>> dashboardDatabaseMap = (Map<String, Set<String>>) gbmObjectStore.get("dashboardDatabaseMap");
			StringBuffer lineageStringBuffer = new StringBuffer();
			if(reportTableMap!=null) {
				for (String reportId : reportTableMap.keySet()) {
					List<RaltaroTable> raltaroTables = new ArrayList<RaltaroTable>();
					// Report ids have the form dashboardId_queryId. The part before the first
					// underscore selects the dashboard's databases, so "12_345" looks up dashboard
					// "12".
					String dashboardId = reportId.split("_")[0];
					// When the dashboard map is absent, raltaroTables stays empty and every table
					// of the report is logged as missing.
					if(dashboardDatabaseMap!=null) {					
						List<Integer> datasourceIds = new ArrayList<Integer>();
						// A dashboard whose data tiles are all merged results has no entry, so it
						// gets no databases and its report's tables are logged as missing too.
						Set<String> databases = dashboardDatabaseMap.getOrDefault(dashboardId, Set.of());
						// Database names are matched to Raltaro data source titles ignoring case.
						// The first matching source wins, and a database with no match adds
						// nothing.
						for(String db : databases) {
							for(RaltaroTable raltaroDataSource : dataSources) {
								if(db.equalsIgnoreCase(raltaroDataSource.getTitle())) {
									datasourceIds.add(raltaroDataSource.getId());
									break;
								}
							}
						}
						// Tables of all matched data sources are pooled, so a table name is
						// searched across every one of them.
						for(int id : datasourceIds) {
							raltaroTables.addAll(apiUtils.getTablesByDataSource(id));
						}
					}
					Set<String> tableNames = reportTableMap.get(reportId);
					// The data sources and schemas this report's SQL has been logged to.
					Set<String> loggedSchemas = new HashSet<String>();
					for (String table : tableNames) {
						// Only the text before the first dot is used, so "orders.amount" is looked
						// up as "orders".
						String[] tablesSplit = table.split("\\.");
						String tableName = tablesSplit[0];

						RaltaroTable raltaroTable = getMappedTableFromRaltaro(raltaroTables, tableName);
						if (raltaroTable != null) {
							out("Building lineage");
							String query = getQuery(reportId);
							JSONObject lineage = new JSONObject();
							JSONArray sourceTables = new JSONArray();
							JSONArray targetTables = new JSONArray();
							JSONObject sourceTable = new JSONObject();
							JSONObject targetTable = new JSONObject();
							// The source key is dsId.schema.table, e.g. 7.public.orders.
							sourceTable.put("key", raltaroTable.getDsId() + "." + raltaroTable.getSchemaName() + "."
									+ tableName);
							sourceTable.put("type", "perm");
							sourceTables.add(sourceTable);
							// The target key is biId.bi_report.reportId, e.g. 3.bi_report.12_345.
							targetTable.put("key",
									this.getConfig().getBiId() + "." + "bi_report" + "." + reportId);
							targetTable.put("type", "bi_report");
							targetTables.add(targetTable);
							lineage.put("source_tables", sourceTables);
							lineage.put("target_tables", targetTables);
							lineage.put("query", query);
							// The query log is posted once per data source and schema of the
							// matched tables, so tables that share one post the SQL once.
							if (query != null && !query.isEmpty()
									&& loggedSchemas.add(raltaroTable.getDsId() + "." + raltaroTable.getSchemaName())) {
								postQuery(query, raltaroTable.getDsId(), raltaroTable.getSchemaName());
							}
							// Each lineage object goes on its own line. The trailing separator is
							// trimmed before posting.
							lineageStringBuffer.append(lineage).append(System.lineSeparator());
						} else {
							out("This table: " + tableName + " doesn't exist in Raltaro for report id: " + reportId);
						}
					}
				}
			}
			// Lineage is posted only if at least one table matched, and all reports go in a single
			// call.
			if (!lineageStringBuffer.toString().isEmpty()) {
				out(lineageStringBuffer.toString());
				apiUtils.postLineage(lineageStringBuffer.toString().trim());
				out("generateLineage() completed");
			} else {
				out("No lineage data available to post");
			}
		}catch (Exception e) {
			out(e.getMessage());
		}
		
	}

	private String getQuery(String reportId) throws Exception {
		out("getQuery() started");
		// The reportId must contain an underscore. The second part is the Looker query id, so
		// "12_345" requests queries/345/run/sql.
		String[] splitReportId = reportId.split("_");
		// A new access token is requested on every call, which happens once per matched table.
		String accessToken = LookerUtils.getAccessToken(this.getConfig().getBiApiURL(), DEFAULT_URL,
				this.getConfig().getClientId(), this.getConfig().getClientSecret());
		HttpResponse response = ApiUtils.doGET(this.getConfig().getBiApiURL(), "Bearer " + accessToken,
				DEFAULT_API + "/queries/" + splitReportId[1] + "/run/sql");
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			String jsonResponse = ApiUtils.convert(response.getEntity().getContent());
			// This flattens the returned SQL to one line. Line breaks and tabs become spaces so
			// adjacent tokens stay separated.
			jsonResponse = jsonResponse.replaceAll("\n", " ");
			jsonResponse = jsonResponse.replaceAll("\t", " ");
			out("getQuery() completed");
			return jsonResponse;
		} else {
			out("Got an invalid HTTP Response, returning null.");
			out(response);
			// A null return skips postQuery, but the lineage entry is still built, with a null
			// query.
			return null;
		}
	}

	/**
	 * Returns the mapping table from Raltaro
	 * 
	 * @param raltaroTables
	 *            Tables known to Raltaro
	 * @param tableName
	 *            Table name from Looker
	 * @return Associated table from Raltaro, or null if none matches
	 */
	private RaltaroTable getMappedTableFromRaltaro(List<RaltaroTable> raltaroTables, String tableName) {
		out("getMappedTableFromRaltaro() start");

		// The first case-insensitive name match wins and the schema is ignored, so same-named
		// tables in different schemas resolve to whichever is listed first.
		for (RaltaroTable raltaroTable : raltaroTables) {
			// And the corresponding bi table
			if (raltaroTable.getName().equalsIgnoreCase(tableName)) {
				return raltaroTable;
			}
		}
		out("getMappedTableFromRaltaro() completed");
		return null;
	}

	/**
	 * Not used by the Looker provider.
	 * 
	 * @param disFolder
	 *            - Input directory
	 */
	@Override
	public void setFilePath(File disFolder) {
	}
	
	/**
	 * This method posts the query to the Raltaro query log ingestion API
	 * @param query
	 * @param dsId
	 * @param schemaName
	 */
	private void postQuery(String query, int dsId, String schemaName) {
		try {
			out("postQuery() start");
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("clientAddr", "0.0.0.0");
			jsonObject.put("text", query);
			jsonObject.put("userName", "default_user");
			jsonObject.put("secondsTaken", 3);
			// All queries of one data source share a session id, e.g. dsId 7 gives "sess7".
			jsonObject.put("sessionId", "sess" + dsId);
			jsonObject.put("startTime", "2019-04-01 00:00:12.123455");
			jsonObject.put("defaultDatabases", schemaName);
			ApiUtils.doPOST(new StringEntity(jsonObject.toString(),
					ContentType.APPLICATION_JSON), "/api/v1/bulk_metadata/query_log_ingestion/" + dsId + "/");
			out("Posted query: " + query);
		} catch (Exception ex) {
			out("Error posting query: " + query);
			out(ex.getMessage());
		}
		out("postquery() completed");
	}

	/**
	 * Initializes all our providers for data extraction
	 * 
	 * @param baseFolder
	 *            - Input directory
	 */
	private void initializeProviders(File baseFolder) {

		userProvider = new LookerUserProvider(baseFolder,this.getConfig());
		folderProvider = new LookerFolderProvider(baseFolder,this.getConfig());
		dataSourceProvider = new LookerDatasourceProvider(baseFolder,this.getConfig());
		dimProvider = new LookerDimensionProvider(baseFolder,this.getConfig());
		measureProvider = new LookerMeasureProvider(baseFolder,this.getConfig());
		reportProvider = new LookerReportProvider(baseFolder,this.getConfig());
		imageProvider =  new LookerImageProvider(baseFolder,this.getConfig());
	}

	@Override
	public BIFolderProvider getBIFolder() {
		return folderProvider;
	}

	@Override
	public BIUserProvider getBIUser() {
		return userProvider;
	}

	@Override
	public BIDataSourceProvider getBIDataSource() {
		return dataSourceProvider;
	}

	@Override
	public BIDimensionProvider getBIDimensionProvider() {
		return dimProvider;
	}

	@Override
	public BIMeasureProvider getBIMeasure() {
		return measureProvider;
	}

	@Override
	public BIReportProvider getBIReport() {
		return reportProvider;
	}

	@Override
	public BIImageProvider getImages() {
		return imageProvider;
	}

	/**
	 * Facts, data tables, data columns, logical tables and attributes are not supplied; callers
	 * receive null.
	 */
	@Override
	public BIFactProvider getBIFact() {
		return null;
	}

	@Override
	public BIDataTableProvider getBIDataTable() {
		return null;
	}

	@Override
	public BIDataColumnProvider getBIDataColumn() {
		return null;
	}

	@Override
	public BILogicalTableProvider getBILogicalTable() {
		return null;
	}

	@Override
	public BIAttributeProvider getBIAttribute() {
		return null;
	}
	

	/**
	 * Basic console debugging method
	 * 
	 * @param txt
	 *            - String to be printed out
	 */
	private void out(Object txt) {
		System.out.println(txt);
	}

	

}
