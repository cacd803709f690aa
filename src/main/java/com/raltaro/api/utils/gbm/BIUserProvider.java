package com.raltaro.api.utils.gbm;

import java.io.InputStream;

/**
 * Supplies the serialized user metadata of a BI server, one JSON object per line.
 */
public interface BIUserProvider {

	InputStream getUsers();
}
