package com.cyderex.commons.transform.groovy;

import groovy.lang.GroovyClassLoader;

/**
 * The shared Groovy services: one registry of compiled templates and scripts, the class loader
 * they are compiled with, and the verifier used by the builders.
 */
public final class GroovyHelper {

	public static final GroovyClassLoader CLASS_LOADER = new GroovyClassLoader(GroovyHelper.class.getClassLoader());

	public static final GroovyRegistry REGISTRY = new GroovyRegistry();

	public static final GroovyCompiler COMPILER = new GroovyCompiler();

	private GroovyHelper() {
	}
}
