package com.cyderex.rtx.debug;

/** The application properties the run time reports to the debugger. */
public enum WebDebugProperty {

	CYDEREX_VERSION("cyderex.version"), CYDEREX_BUILDID("cyderex.buildId"), SERVICE_ELEMENTS_COUNT("service.elements.count"), RTX_PROPERTIES(
			"rtx.properties"), SYSTEM_PROPERTIES("system.properties");

	private final String key;

	private WebDebugProperty(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
