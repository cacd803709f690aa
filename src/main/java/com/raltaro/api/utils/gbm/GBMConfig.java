/*
 * Carries one sync run's settings. The four-argument constructor fixes the Raltaro-side values,
 * the BI connection values arrive through setters, and a Properties object holds the rest, read by
 * isLoadImages. The no-argument constructor leaves every field null. toString leaves out biToken
 * as well as the token and the client secret.
 */
package com.raltaro.api.utils.gbm;

import java.util.Properties;

/**
 * Settings of one sync run. The Raltaro token and the BI client secret are never printed.
 */
public class GBMConfig {

	private static final String LOAD_IMAGES = "load.images";

	private String baseURL;
	private String token;
	private String biId;
	private String providerFactory;
	private String biBaseURL;
	private String biToken;
	private String biApiURL;
	private String clientId;
	private String clientSecret;
	private Properties properties;

	public GBMConfig() {
	}

	public GBMConfig(String baseURL, String token, String biId, String providerFactory) {
		this.baseURL = baseURL;
		this.token = token;
		this.biId = biId;
		this.providerFactory = providerFactory;
	}

	public String getBiId() {
		return biId;
	}

	public String getBiBaseURL() {
		return biBaseURL;
	}

	public void setBiBaseURL(String biBaseURL) {
		this.biBaseURL = biBaseURL;
	}

	public void setBiToken(String biToken) {
		this.biToken = biToken;
	}

	public String getBiApiURL() {
		return biApiURL;
	}

	public void setBiApiURL(String biApiURL) {
		this.biApiURL = biApiURL;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * @return true when the load.images property is "true", in any case
	 */
	public boolean isLoadImages() {
		// A missing key gives parseBoolean(null), which is false. The properties object itself
		// must be set first, or this line throws NullPointerException.
		return Boolean.parseBoolean(properties.getProperty(LOAD_IMAGES));
	}

	@Override
	public String toString() {
		// Calls isLoadImages, so printing a config before setProperties throws
		// NullPointerException.
		return "GBMConfig [baseURL=" + baseURL + ", biId=" + biId + ", providerFactory=" + providerFactory
				+ ", biBaseURL=" + biBaseURL + ", biApiURL=" + biApiURL + ", clientId=" + clientId
				+ ", loadImages=" + isLoadImages() + "]";
	}
}
