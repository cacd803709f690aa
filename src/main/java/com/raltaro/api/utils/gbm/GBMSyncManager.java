package com.raltaro.api.utils.gbm;

import com.raltaro.api.utils.ApiUtils;
import com.raltaro.api.utils.GBMApiUtils;
import com.raltaro.api.utils.PropHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads settings from the properties file, loads the provider, persists its workload locally,
 * uploads the resulting files and then asks the provider to generate lineage.
 */
public class GBMSyncManager {
	
    public static final String BI_SOURCE_ID = "bi.source.id";
    public static final String BI_FACTORY_PROVIDER = "bi.base.factory";
    public static final String BI_BASE_SOURCE_URL = "bi.base.url";
    public static final String BI_API_URL = "bi.api.url";
    public static final String BI_TOKEN = "bi.token";
    public static final String REMOVE_OLD = "remove.old";
    public static final String CLIENT_ID = "bi.client.id";
    public static final String CLIENT_SECRET = "bi.client.secret";

    
    private GBMConfig config;
    private GBMStorageManager storageManager;
    private GBMApiUtils apiUtils = new GBMApiUtils();
    
    private GBMProviderFactory gbmProvider;
	
	public static  void main(String [] args) {
		System.out.println("STARTS");
		GBMSyncManager syncManager = new GBMSyncManager();
		syncManager.startProcess();
		System.out.println("END");
 }
	/**
	 * Any exception from config loading, provider loading or the sync run is caught and only
	 * printed with its message, so callers never see a failure.
	 */
	public void startProcess() {
		try {

	        // Load and retrieve the properties from property file
	        PropHelper propertyHelper = PropHelper.getHelper();
	        config = new GBMConfig(propertyHelper.getBaseURL(),propertyHelper.getToken(),
	        						propertyHelper.getProperties().getProperty(BI_SOURCE_ID),
	        						propertyHelper.getProperties().getProperty(BI_FACTORY_PROVIDER));
	        config.setBiBaseURL(propertyHelper.getProperties().getProperty(BI_BASE_SOURCE_URL));
	        config.setBiToken(propertyHelper.getProperties().getProperty(BI_TOKEN));
	        config.setProperties(propertyHelper.getProperties());
	        config.setBiApiURL(propertyHelper.getProperties().getProperty(BI_API_URL));
	        config.setClientId(propertyHelper.getProperties().getProperty(CLIENT_ID));
	        config.setClientSecret(propertyHelper.getProperties().getProperty(CLIENT_SECRET));
	        System.out.println(config);
	        
	        // The config must be fully built first, because the provider receives it in
	        // loadProviderFactory.
	        loadProviderFactory();
	        runProcess();
		}catch(Exception e) {
			System.out.println("Failed startProcess()");
			System.out.println(e.getMessage());
		}

	}
	
	/**
	 * Order matters: providers are set up before the storage manager reads from them, and
	 * processGBMSync reads the storageManager created in the persist step.
	 */
	private void runProcess() throws Exception {
		 initializeSetupProviders();
		 persistGBMWorkloadInTemp();
	     processGBMSync();
	}

	private void loadProviderFactory() throws Exception {
		// The provider class name is fixed here. It must be on the classpath and implement
		// GBMProviderFactory, otherwise the exception reaches the catch in startProcess.
		Class<?> clazz = Class.forName("com.raltaro.bi.looker.LookerGBMProvider");	
		gbmProvider = (GBMProviderFactory) clazz.newInstance();
		System.out.println("Created Provider > " + gbmProvider.getClass().getName());
		gbmProvider.setConfig(getConfig());
		System.out.println("Invoking the startup routines > " + gbmProvider.getClass().getName());
	}
	

	private void initializeSetupProviders() throws Exception {
		getGbmProvider().setupProviders();
	}
	
	/**
	 * Exceptions are only printed here, so runProcess still goes on to processGBMSync.
	 */
	private void persistGBMWorkloadInTemp() {
		//Persist the provider info in a local storage

		try {
			storageManager  =  new GBMStorageManager(getGbmProvider());
			storageManager.setUp();
		}catch(Exception ex) {
			System.out.println("Error persistGBMWorkloadInTemp()");
		}
	}
	
	private void processGBMSync() throws Exception {
		//BY DOING PROCESS ON EACH STORAGE BASKET IN STORAGE MGR
		
		//Check to see if each storage has a file
		//if it does, then copy the file over using the key of the bi file
		
		//If no file, very simply render an image
		
		//Finally send the file location for processing
		
		List<StorageBasket> storage = storageManager.getStorageArray();
		List<String> filesToSend = new ArrayList<String>();
		
		for (StorageBasket storageBasket : storage) {
			// A null path means the default image could not be written, and this basket is left
			// out of the upload.
			if(storageBasket.getSourceIS() == null ) { //Use the default "image not available" picture
				
				String filePath = copyImageNotAvailable(storageBasket);
				
				if(filePath != null) {
					filesToSend.add(filePath);
				}
				continue;
			}
			
			File fileToSend = storageBasket.getPersistedLocalFile();
			////////////////////////////////////////////////////////////////////////////////////////
			// COPY THE IMAGE TO THE KEY FORM THE STORAGE ENGINE IF YOU HAVE AN IMAGE (FLAT FILE) //
			////////////////////////////////////////////////////////////////////////////////////////
			System.out.println("fileToSend::: "+fileToSend);
			// The file is renamed to the basket name in the same directory, so the uploaded file
			// carries the bi file key as its name.
			File renamedFile = new File(fileToSend.getParent() + File.separator + storageBasket.getName());
			System.out.println("renamedFile:: "+renamedFile);
			
			if(renamedFile.exists()) {
				//Remove the existing file
				if(!renamedFile.delete()) {
					System.out.println("Could not delete the file: "+ renamedFile.getAbsolutePath());
					// A stale file that cannot be deleted ends the whole sync: nothing is uploaded
					// and no lineage is generated.
					return;
				}else {
					System.out.println("Existing bi Files deleted::: ");
				}
			}
			fileToSend.renameTo(renamedFile);
			filesToSend.add(renamedFile.getAbsolutePath());
			System.out.println("Persist! bi_file=" + storageBasket.getName() + " localFile=" + fileToSend.getAbsolutePath());
		}
		
		//Finally send the file location for processing
		try {
			// Upload failures are caught and printed, so lineage generation still runs afterwards.
			boolean removeOld = getRemoveOldValue();
			
			// With a bi id of 5, the target path is "api/v1/bulk_metadata/bi_server/5/".
			ApiUtils.doPOSTFiles(filesToSend,"api/v1/bulk_metadata/bi_server/" + getConfig().getBiId()+ "/",removeOld);
			
	        
		}catch(Exception e) {
			System.out.println("Error posting data to raltaro");
		}
		
		//ONCE ALL OF THIS HAPPENS, GENERATE THE LINEAGE
		gbmProvider.generateLineage();	
	}

	/**
	 * Defaults to true when remove.old is absent or cannot be read. parseBoolean turns any value
	 * other than "true" (in any case) into false.
	 */
	private boolean getRemoveOldValue() {
		boolean removeOld =true;
		try {
			if(PropHelper.getHelper().getProperties().get(REMOVE_OLD)!=null) {
				removeOld =Boolean.parseBoolean(PropHelper.getHelper().getProperties().get(REMOVE_OLD).toString());
				 System.out.println("Setting remove old value to: " + removeOld);
				 return removeOld;
			}
		}catch(Exception ex) {
			System.out.println("Error in fetching remove.old from Properties file. Setting it to default true");
			System.out.println(ex.getMessage());
		}
		System.out.println("remove.old not provided in properties file - Setting remove.old to default: true");
		return removeOld;
	}
	//////////////////////////////
	// GETTERS AND SETTERS        
	//////////////////////////////
		public GBMConfig getConfig() {
			return config;
		}
		public GBMApiUtils getApiUtils() {
			return apiUtils;
		}
		public GBMProviderFactory getGbmProvider() {
			return gbmProvider;
		}
		public void setGbmProvider(GBMProviderFactory gbmProvider) {
			this.gbmProvider = gbmProvider;
		}
	
	/**
	 * This is invoked when a image file is not found
	 * @param storageBasket -> The original storage basket
	 * @return the path of the copied default image, or null if it could not be added
	 */
	private String copyImageNotAvailable(StorageBasket storageBasket) {
		
		System.out.println("Incoming storageBasket: " + storageBasket);
		
		try {
			
			// The image is read from the classpath. A null stream means the resource is not
			// packaged.
			InputStream inputStream = GBMSyncManager.class.getResourceAsStream("/Samples/Sisense/image_not_available.png");
			
			System.out.println("Adding default image");
			System.out.println("input Stream: "+inputStream);
		
			if(inputStream != null) {
				
				// createTempFile rejects prefixes shorter than three characters. The resulting
				// exception lands in the outer catch and gives null.
				File destinationFile =  File.createTempFile(storageBasket.getName(), ".png");
				
				try (inputStream; OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile))) {                 
	                int inByte;
	                while((inByte = inputStream.read()) != -1)
	                    outputStream.write(inByte);
	            } catch (IOException e) {
	            	System.out.println("Unable to add default image: " + storageBasket.getName());
	            	System.out.println(e.getMessage());
	        		return null;
	            }
				
				// The temp file is renamed to the basket name so that it uploads under the bi file
				// key, the same as real images.
				File renamedFile = new File(destinationFile.getParent() + File.separator + storageBasket.getName());
				destinationFile.renameTo(renamedFile);
				
				System.out.println("destinationFile "+ destinationFile.getAbsolutePath() + " renameFile="+renamedFile.getAbsolutePath());
				return renamedFile.getAbsolutePath();
								
			}else {
				System.out.println("Default image not found: " + storageBasket.getName());
				return null;
			}
			
		}catch(Exception e) {
			System.out.println("Unable to add default image: " + storageBasket.getName());
			return null;
		}	
	}
}
