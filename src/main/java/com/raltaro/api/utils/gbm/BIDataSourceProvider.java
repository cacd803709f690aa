package com.raltaro.api.utils.gbm;

import java.io.InputStream;

/**
 * Supplies the serialized data source metadata of a BI server, one JSON object per line.
 */
public interface BIDataSourceProvider {

	InputStream getDataSources();
}
