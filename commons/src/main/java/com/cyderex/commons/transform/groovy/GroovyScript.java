package com.cyderex.commons.transform.groovy;

import groovy.lang.Script;

/**
 * A compiled script, kept by the registry.
 */
public class GroovyScript {

	private final Class<? extends Script> scriptClass;

	GroovyScript(Class<? extends Script> scriptClass) {
		this.scriptClass = scriptClass;
	}

	public Class<? extends Script> getScriptClass() {
		return scriptClass;
	}
}
