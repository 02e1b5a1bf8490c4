package com.cyderex.cloud;

import com.cyderex.cloud.client.CydeRexCloudClient;

/**
 * Creates CydeRex Cloud clients for an account. The service address is the system property
 * <code>cyderex.cloud.url</code>, by default a service on this machine.
 */
public final class CydeRexCloudClientFactory {

	public static final String URL_PROPERTY = "cyderex.cloud.url";
	public static final String DEFAULT_URL = "http://localhost:18480/cloud";

	private CydeRexCloudClientFactory() {
	}

	public static CydeRexCloudClient getClient(String apiKey, String secretKey) {
		return new CydeRexCloudClient(System.getProperty(URL_PROPERTY, DEFAULT_URL), apiKey, secretKey);
	}
}
