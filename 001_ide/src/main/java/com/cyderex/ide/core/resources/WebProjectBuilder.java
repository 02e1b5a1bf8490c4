/*
 * Concrete builder identified by ID that inherits Groovy script and template verification from
 * WRCoreBuilder unchanged.
 */
package com.cyderex.ide.core.resources;

import org.eclipse.core.runtime.CoreException;

public class WebProjectBuilder extends WRCoreBuilder {
	
	//
	// Members
	//

	public static final String ID = "com.cyderex.ide.core.webprojectbuilder"; //$NON-NLS-1$

	//
	// Constructor
	//
	
	public WebProjectBuilder() throws CoreException {
	}
}
