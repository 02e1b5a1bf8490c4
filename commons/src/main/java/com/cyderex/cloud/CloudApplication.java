package com.cyderex.cloud;

import com.cyderex.cloud.client.CloudStatus;
import com.cyderex.cloud.client.CydeRexCloudClient;
import com.cyderex.cloud.client.Domain;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** An application of a CydeRex Cloud account, as the service reported it (its status asked again until it runs). */
public class CloudApplication {

	/** The client it was read with; null for an application made here. */
	private CydeRexCloudClient client;
	private final Domain domain;
	private final String name;
	private final CloudStatus status;
	private final boolean freeApplication;
	private final String hostname;
	private final Database database;
	private final ApplicationServer applicationServer;

	public CloudApplication(Domain domain, String name, CloudStatus status, boolean freeApplication, String hostname, Database database,
			ApplicationServer applicationServer) {
		this.domain = domain;
		this.name = name;
		this.status = status;
		this.freeApplication = freeApplication;
		this.hostname = hostname;
		this.database = database;
		this.applicationServer = applicationServer;
	}

	public static CloudApplication fromJson(CydeRexCloudClient client, Domain domain, JSONObject json) {
		List<Controller> controllers = new ArrayList<Controller>();
		JSONArray urls = json.optJSONArray("controllers");
		for (int i = 0; urls != null && i < urls.length(); i++) {
			controllers.add(new Controller(client, urls.getString(i)));
		}
		CloudApplication application = new CloudApplication(domain, json.getString("name"), CloudStatus.get(json.optString("status", "")),
				json.optBoolean("free"), json.optString("hostname", null), Database.fromJson(json.getJSONObject("database")),
				new ApplicationServer(controllers));
		application.client = client;
		return application;
	}

	public Domain getDomain() {
		return domain;
	}

	public String getName() {
		return name;
	}

	/** The service's current status: callers wait on it while the application wakes up. */
	public CloudStatus getStatus() {
		if (client == null || status == CloudStatus.RUNNING) {
			return status;
		}
		try {
			CloudApplication now = CydeRexCloudUtils.getApplication(client, domain, name);
			return now != null ? now.status : status;
		} catch (IOException e) {
			return status;
		}
	}

	public boolean isFreeApplication() {
		return freeApplication;
	}

	public String getHostname() {
		return hostname;
	}

	/** The application's database: the service gives each application one. */
	public Database getDatabase() {
		return database;
	}

	public ApplicationServer getApplicationServer() {
		return applicationServer;
	}

	@Override
	public String toString() {
		return domain + "-" + name + " (" + status + ")";
	}
}
