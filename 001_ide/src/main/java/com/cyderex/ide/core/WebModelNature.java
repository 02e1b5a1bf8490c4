/*
 * Declares a project nature under ID whose getBuilderIds gives the single builder id
 * "com.cyderex.ide.core.webmodelprojectbuilder" to its AbstractProjectNature base.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.eclipse.core.resources.AbstractProjectNature;

import java.util.Collections;

public final class WebModelNature extends AbstractProjectNature {

	public static final String ID = "com.cyderex.ide.WebModelNature";  //$NON-NLS-1$

	public WebModelNature() {
		super();
	}
	
	protected Iterable<String> getBuilderIds() {
		return Collections.singleton("com.cyderex.ide.core.webmodelprojectbuilder"); //$NON-NLS-1$
	}

}
