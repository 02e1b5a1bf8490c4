/*
 * Lists the supported application servers, each with a lookup name, a display label and a flag for
 * EAR support, and finds a server by its name.
 */
package com.cyderex.ide.deploy.core;

import java.util.HashMap;
import java.util.Map;

public enum ApplicationServer {
	TOMCAT("Tomcat", "Apache Tomcat", false),
	JBOSS_5("JBoss_5", "JBoss 5", true),
	JBOSS_6("JBoss_6", "JBoss 6", true),
	JBOSS_7("JBoss_7", "JBoss 7", true),
	WEBSPHERE_6("WebSphere_6", "IBM WebSphere 6", true),
	WEBSPHERE_7("WebSphere_7", "IBM WebSphere 7", true),
	WEBLOGIC__11g("WebLogic_11g", "Oracle WebLogic 11g", true);

	/**
	 * Filled once in the static block after all constants exist. getApplicationServer returns null
	 * for a name that is not here, and the match is case-sensitive.
	 */
	private static final Map<String, ApplicationServer> APP_SERVER_BY_NAME = new HashMap<String, ApplicationServer>();
	
	static {
		for (ApplicationServer appServer : values()) {
			APP_SERVER_BY_NAME.put(appServer.getName(), appServer);
		}
	}
	
	/**
	 * Tomcat, the default, is the only entry without EAR support; JBoss 7 is the default for
	 * enterprise use.
	 */
	public static final ApplicationServer DEFAULT = TOMCAT;
	public static final ApplicationServer DEFAULT_ENTERPRISE = JBOSS_7;
	
	private final String name;
	private final String label;
	private final boolean supportEars;
	
	private ApplicationServer(String name, String label, boolean supportEars) {
		this.name = name;
		this.label = label;
		this.supportEars = supportEars;
	}
	
	public String getName() {
		return name;
	}
	
	public String getLabel() {
		return label;
	}
	
	public boolean supportEars() {
		return supportEars;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	public static ApplicationServer getApplicationServer(String name) {
		return APP_SERVER_BY_NAME.get(name);
	}
}
