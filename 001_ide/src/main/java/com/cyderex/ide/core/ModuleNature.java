/*
 * Eclipse project nature identified by ID. Its getBuilderIds supplies one builder, the module
 * project builder.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.eclipse.core.resources.AbstractProjectNature;

import java.util.Collections;

public final class ModuleNature extends AbstractProjectNature {

	/**
	 * The identifier of module nature.
	 */
	public static final String ID = "com.cyderex.ide.ModuleNature";

	@Override
	protected Iterable<String> getBuilderIds() {
		// The module project builder is the single builder tied to this nature.
		return Collections.singleton("com.cyderex.ide.core.moduleprojectbuilder"); 
	}
	
}
