/*
 * Stores an account's API key and secret key and exposes the application listing as a Callable, so
 * no network work happens until the caller runs it. The call gets a client for the two keys from
 * CydeRexCloudClientFactory, finds the account's domain through CydeRexCloudUtils and lists that
 * domain's applications.
 */
package com.cyderex.cloud.model;

import com.cyderex.cloud.CloudApplication;
import com.cyderex.cloud.CloudServiceType;
import com.cyderex.cloud.CydeRexCloudClientFactory;
import com.cyderex.cloud.CydeRexCloudUtils;
import com.cyderex.cloud.client.CydeRexCloudClient;
import com.cyderex.cloud.client.Domain;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** A CydeRex Cloud account. */
public class CydeRexCloudService extends AbstractCloudService implements ICydeRexCloudService {

	private final String apiKey;
	private final String secretKey;

	public CydeRexCloudService(String id, String name, String apiKey, String secretKey) {
		super(id, name, CloudServiceType.CYDEREX_CLOUD);
		this.apiKey = apiKey;
		this.secretKey = secretKey;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public Callable<List<CloudApplication>> getCloudApplicationListCallable() {
		return new Callable<List<CloudApplication>>() {
			public List<CloudApplication> call() throws Exception {
				CydeRexCloudClient client = CydeRexCloudClientFactory.getClient(apiKey, secretKey);
				Domain domain = CydeRexCloudUtils.getDomain(client);
				// An account without a domain yields an empty list rather than an error.
				return domain != null ? CydeRexCloudUtils.getApplications(client, domain) : Collections.<CloudApplication> emptyList();
			}
		};
	}
}
