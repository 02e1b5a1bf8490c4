package com.cyderex.cloud;

import com.cyderex.cloud.client.CydeRexCloudClient;
import com.cyderex.cloud.client.Domain;

import java.io.IOException;
import java.util.List;

/** Lookups over a CydeRex Cloud account. */
public final class CydeRexCloudUtils {

	private CydeRexCloudUtils() {
	}

	/** The account's domain (an account has one); null when it has none. */
	public static Domain getDomain(CydeRexCloudClient client) throws IOException {
		List<Domain> domains = client.getDomains();
		return domains.isEmpty() ? null : domains.get(0);
	}

	public static List<CloudApplication> getApplications(CydeRexCloudClient client, Domain domain) throws IOException {
		return client.getApplications(domain);
	}

	/** The application of that name in the domain; null when there is none. */
	public static CloudApplication getApplication(CydeRexCloudClient client, Domain domain, String name) throws IOException {
		for (CloudApplication application : client.getApplications(domain)) {
			if (application.getName().equals(name)) {
				return application;
			}
		}
		return null;
	}
}
