package com.cyderex.cloud;

import org.json.JSONObject;

/** The database of a cloud application. */
public class Database {

	private final String databaseName;
	private final String databaseType;
	private final String privateHost;
	private final String publicHost;
	private final String jdbcPort;
	private final String username;
	private final String password;

	public Database(String databaseName, String databaseType, String privateHost, String publicHost, String jdbcPort, String username,
			String password) {
		this.databaseName = databaseName;
		this.databaseType = databaseType;
		this.privateHost = privateHost;
		this.publicHost = publicHost;
		this.jdbcPort = jdbcPort;
		this.username = username;
		this.password = password;
	}

	static Database fromJson(JSONObject json) {
		return new Database(json.optString("databaseName", null), json.optString("type", null), json.optString("privateHost", null),
				json.optString("publicHost", null), json.optString("jdbcPort", null), json.optString("username", null), json.optString("password", null));
	}

	public String getDatabaseName() {
		return databaseName;
	}

	/** The database type name, as the IDE's database configuration names it (e.g. "MySQL"). */
	public String getDatabaseType() {
		return databaseType;
	}

	/** The host reaching the database from inside the cloud. */
	public String getPrivateHost() {
		return privateHost;
	}

	/** The host reaching the database from outside the cloud (e.g. from the IDE). */
	public String getPublicHost() {
		return publicHost;
	}

	public String getJdbcPort() {
		return jdbcPort;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
