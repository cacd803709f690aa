package com.raltaro.api.utils.gbm;

import java.io.File;
import java.io.InputStream;

/**
 * One file of the sync: its bi file key, which becomes the uploaded file's name, the stream the
 * provider gave (null for an image the BI server did not give) and the local copy of it.
 */
public class StorageBasket {

	private final String name;
	private final InputStream sourceIS;
	private final File persistedLocalFile;

	public StorageBasket(String name, InputStream sourceIS, File persistedLocalFile) {
		this.name = name;
		this.sourceIS = sourceIS;
		this.persistedLocalFile = persistedLocalFile;
	}

	public String getName() {
		return name;
	}

	public InputStream getSourceIS() {
		return sourceIS;
	}

	public File getPersistedLocalFile() {
		return persistedLocalFile;
	}

	@Override
	public String toString() {
		return "StorageBasket [name=" + name + ", sourceIS=" + sourceIS + ", persistedLocalFile=" + persistedLocalFile
				+ "]";
	}
}
