package com.raltaro.bi.looker;

import com.raltaro.api.utils.ApiUtils;
import com.raltaro.api.utils.files.FileUtils;
import com.raltaro.api.utils.gbm.BIImageProvider;
import com.raltaro.api.utils.gbm.GBMConfig;
import com.raltaro.api.utils.gbm.GBMObjectStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;

/**
 * Class that extracts images/screenshots for all reports in Looker
 * 
 */
public class LookerImageProvider implements BIImageProvider {
	
	private final String DEFAULT_URL	   	   = "api/3.1/login?";
	private final String API_URL 		   	   = "api/3.1/queries/";
	private final String IMAGE_URL 		  	   = "/run/png";
	/*
	 * The Base directory
	 */
	private File   baseFolder  		    = null; 
	
	/*
	 * The log4j logger
	 */
	private Logger logger      		    = Logger.getLogger(LookerImageProvider.class);
	
	private GBMConfig config = new GBMConfig();
	
	/**
	 * The map lives as long as the provider, so repeated getImages calls overwrite and accumulate
	 * entries.
	 */
	private Map<String,InputStream> imageFilesMap  = new HashMap<String, InputStream>();
	/**
	 * The default constructor
	 * 
	 */
	public LookerImageProvider(File baseFolder,GBMConfig config) {
		setBaseFolder(baseFolder);
		this.config = config;
		
	}


	/**
	 * Getter for the basefolder image provider
	 * 
	 * @return File the directory path
	 */
	public File getBaseFolder() {
		return baseFolder;
	}
	
	/**
	 * Setter for base folder of dashboard images. 
	 */
	private void setBaseFolder(File baseFolder) {
		this.baseFolder = baseFolder;
	}
	
	/**
	 * Gets the report image files
	 * @return The image file list
	 */
	@Override
	public Map<String,InputStream> getImages() {
		 try {
			Map<String,String> dashboardDashboardElementMap = (Map<String,String>)GBMObjectStore.getStore().get("dashboardDashboardElementMap");
			if(dashboardDashboardElementMap!=null) {
				for(String key: dashboardDashboardElementMap.keySet()) {
					String reportId = dashboardDashboardElementMap.get(key);
					String[] reportIdSplit = reportId.split("_");
					// The id must split into exactly two parts, and image loading must be enabled.
					// Otherwise the report is still listed with a null image, e.g. "12_345"
					// fetches query 345.
					if(reportIdSplit.length ==2 && config.isLoadImages()) {
						getImage(reportIdSplit[1], reportId);
					} else {
						imageFilesMap.put(reportId+".png", null);
					}
				}
			} else {
				out("No widgets found!!");
			}
			return imageFilesMap;
		}  
		catch (Exception ex) {
			out("Error Processing Image Files"+ ex);
			// Per-image failures are caught in getImage. Only errors outside it, such as a
			// malformed store entry, end up here and abort the run.
			throw new IllegalArgumentException("Error Processing Image Files");
		}
	}
	
	/**
	 * Function to poll the Looker server to pull the PNG of the query visually. PNG names do not need to match 
	 * any particular convention. It should generally correspond to it's associated report and dashboard. 
	 * 
	 * @param queryId
	 * 				The associated Looker query ID
	 * @param reportId
	 * 				The associated Report ID
	 */
	private void getImage(String queryId, String reportId) {
		try {
			// One token is requested per image.
			String accessToken =LookerUtils.getAccessToken(this.config.getBiApiURL(), DEFAULT_URL, this.config.getClientId(), this.config.getClientSecret());
			String requestStr = API_URL +queryId+IMAGE_URL;
	        out("(POLLING) for Image with queryId: "+queryId);
	        HttpResponse	  response = ApiUtils.doGET(this.config.getBiApiURL(), "Bearer "+accessToken, requestStr);
	        out("(AFTER POLL) Response : "+ response.getEntity());
	        String fileName = reportId+".png";
			// Persist the image only when the request succeeded
	        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        	InputStream responseStream =  response.getEntity().getContent();
	        	// The body is copied to a temp file and reopened, so the stored stream does not
	        	// depend on the HTTP response. The map's consumer owns these open streams and must
	        	// close them.
	        	File localFile = FileUtils.getTempFile(".png");
				try (OutputStream persistStream = new FileOutputStream(localFile)) {
					IOUtils.copy(responseStream, persistStream);
				}
				imageFilesMap.put(fileName, new FileInputStream(localFile));
				out(localFile.getName()+"- bytes written: "+localFile.length());
	        } else {
	        	imageFilesMap.put(fileName, null);
	        	out("FAILED> :  Getting image for query with id: "+queryId);
	        	out(response.getEntity());
	        }
		} catch (Exception e) {
			out("Error Processing Image File for query ID: "+ queryId);
			out(e.getMessage());
			//You don't want this to fail if you don't have images, continue. 
			String fileName = reportId+".png"; 
			// An entry stored before the failure is kept rather than replaced with null.
			if(!imageFilesMap.containsKey(fileName)) {
				imageFilesMap.put(fileName, null);
			}
		}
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
