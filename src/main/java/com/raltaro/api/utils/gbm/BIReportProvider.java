package com.raltaro.api.utils.gbm;

import java.io.InputStream;

/**
 * Supplies the serialized report metadata of a BI server, one JSON object per line.
 */
public interface BIReportProvider {

	InputStream getReports();
}
