/*
 * Eclipse project nature identified by ID, which LayoutFragmentHelper checks before offering
 * layout fragment types. It supplies one builder id.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.eclipse.core.resources.AbstractProjectNature;

import java.util.Collections;

public final class MobileNature extends AbstractProjectNature {

	/**
	 * The identifier of mobile nature.
	 */
	public static final String ID = "com.cyderex.ide.MobileNature";

	@Override
	protected Iterable<String> getBuilderIds() {
		// The mobile project builder is the single builder tied to this nature.
		return Collections.singleton("com.cyderex.ide.core.mobileprojectbuilder"); 
	}
	
}
