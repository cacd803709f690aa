package com.raltaro.api.utils.gbm;

import com.raltaro.api.utils.files.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Asks the provider for each kind of metadata and keeps every answer in a local temp file. The
 * order matters: each provider reads what the one before it left in the GBMObjectStore.
 */
public class GBMStorageManager {

	private final GBMProviderFactory provider;
	private final List<StorageBasket> storageArray = new ArrayList<StorageBasket>();

	public GBMStorageManager(GBMProviderFactory provider) {
		this.provider = provider;
	}

	/**
	 * A provider that is null adds nothing, and so does a null metadata stream. Image streams may
	 * be null; such baskets have no local file. Baskets persisted before an exception are kept.
	 */
	public void setUp() throws Exception {
		BIUserProvider users = provider.getBIUser();
		if (users != null) {
			addMetadata("bi_user", users.getUsers());
		}
		BIFolderProvider folders = provider.getBIFolder();
		if (folders != null) {
			addMetadata("bi_folder", folders.getFolders());
		}
		BIDataSourceProvider dataSources = provider.getBIDataSource();
		if (dataSources != null) {
			addMetadata("bi_datasource", dataSources.getDataSources());
		}
		BIDimensionProvider dimensions = provider.getBIDimensionProvider();
		if (dimensions != null) {
			addMetadata("bi_dimension", dimensions.getDimensions());
		}
		BIMeasureProvider measures = provider.getBIMeasure();
		if (measures != null) {
			addMetadata("bi_measure", measures.getMeasures());
		}
		BIReportProvider reports = provider.getBIReport();
		if (reports != null) {
			addMetadata("bi_report", reports.getReports());
		}
		BIImageProvider images = provider.getImages();
		if (images != null) {
			for (Map.Entry<String, InputStream> image : images.getImages().entrySet()) {
				InputStream stream = image.getValue();
				storageArray.add(new StorageBasket(image.getKey(), stream, stream == null ? null : persist(stream)));
			}
		}
	}

	private void addMetadata(String name, InputStream stream) throws IOException {
		if (stream != null) {
			storageArray.add(new StorageBasket(name, stream, persist(stream)));
		}
	}

	private File persist(InputStream stream) throws IOException {
		File localFile = FileUtils.getTempFile(".gbm");
		try (InputStream in = stream; OutputStream out = new FileOutputStream(localFile)) {
			IOUtils.copy(in, out);
		}
		return localFile;
	}

	public List<StorageBasket> getStorageArray() {
		return storageArray;
	}
}
