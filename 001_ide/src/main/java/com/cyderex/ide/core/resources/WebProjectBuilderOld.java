/*
 * A second concrete WRCoreBuilder under its own ID; it builds exactly as WebProjectBuilder does.
 */
package com.cyderex.ide.core.resources;

import org.eclipse.core.runtime.CoreException;

public class WebProjectBuilderOld extends WRCoreBuilder {
	
	//
	// Members
	//

	public static final String ID = "com.cyderex.ide.core.wrcorebuilder"; //$NON-NLS-1$

	//
	// Constructor
	//
	
	public WebProjectBuilderOld() throws CoreException {
	}
}
