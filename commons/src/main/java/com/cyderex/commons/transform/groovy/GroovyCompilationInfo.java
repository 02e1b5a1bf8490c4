package com.cyderex.commons.transform.groovy;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * What the compilation of a script or template found out besides its problems.
 */
public class GroovyCompilationInfo {

	/** The names of the libraries the source imports. */
	public final Set<String> requiredLibraries = Sets.newLinkedHashSet();
}
