package com.raltaro.api.utils.gbm;

import java.io.InputStream;
import java.util.Map;

/**
 * Supplies report images keyed by their file name; a null stream stands for an image the BI server
 * did not give.
 */
public interface BIImageProvider {

	Map<String, InputStream> getImages();
}
