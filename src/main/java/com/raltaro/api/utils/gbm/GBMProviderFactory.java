package com.raltaro.api.utils.gbm;

import java.io.File;

/**
 * Base of a BI provider: it holds the sync's settings and hands out one provider per kind of
 * metadata. A kind the BI server does not supply is returned as null.
 */
public abstract class GBMProviderFactory {

	private GBMConfig config;

	public GBMConfig getConfig() {
		return config;
	}

	public void setConfig(GBMConfig config) {
		this.config = config;
	}

	public abstract void setupProviders() throws Exception;

	public abstract void generateLineage();

	public abstract void setFilePath(File disFolder);

	public abstract BIFolderProvider getBIFolder();

	public abstract BIUserProvider getBIUser();

	public abstract BIDataSourceProvider getBIDataSource();

	public abstract BIDimensionProvider getBIDimensionProvider();

	public abstract BIMeasureProvider getBIMeasure();

	public abstract BIReportProvider getBIReport();

	public abstract BIImageProvider getImages();

	public abstract BIFactProvider getBIFact();

	public abstract BIDataTableProvider getBIDataTable();

	public abstract BIDataColumnProvider getBIDataColumn();

	public abstract BILogicalTableProvider getBILogicalTable();

	public abstract BIAttributeProvider getBIAttribute();
}
