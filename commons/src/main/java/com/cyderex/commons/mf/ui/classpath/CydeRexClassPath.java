package com.cyderex.commons.mf.ui.classpath;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The bundles whose libraries a generated application is built with. The generation
 * configuration lists each installed one; ids of bundles that are not installed are skipped.
 */
public class CydeRexClassPath {

	/** The bundle holding the common libraries (commons). */
	public static List<String> getCommonsLibPluginIds() {
		return Collections.singletonList("com.cyderex.commons.base");
	}

	/** This build ships no separate runtime bundle: the runtime libraries stand in commons. */
	public static List<String> getRuntimePluginIds() {
		return Collections.emptyList();
	}

	/** This build ships no separate MVC bundle. */
	public static List<String> getMvcPluginIds() {
		return Collections.emptyList();
	}

	/** The built-in web component bundles every project may use. */
	public static List<String> getDefaultPluginComponentsIds() {
		return Arrays.asList("com.cyderex.components.web.content", "com.cyderex.components.web.controlflow",
				"com.cyderex.components.web.operation", "com.cyderex.components.web.session",
				"com.cyderex.components.web.utility", "com.cyderex.components.web.validation",
				"com.cyderex.components.web.ws");
	}
}
