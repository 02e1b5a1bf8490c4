/*
 * Lists where entity data is kept; each constant carries a readable label that toString returns,
 * and SESSION_VDB is the default.
 */
package com.cyderex.ide.xsd.ui;

public enum EntityDuration {

	PERSISTENT_DB("Persistent Database"), APP_VDB("Application Volatile Database"), SESSION_VDB("Session Volatile Database"), APP_JAVA_BEANS("Application Java Beans"), SESSION_JAVA_BEANS("Session Java Beans");


	private final String label;

	public static final EntityDuration DEFAULT = EntityDuration.SESSION_VDB;

	private EntityDuration(final String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
