/*
 * Concrete builder identified by ID that inherits all building from
 * AbstractEnterpriseProjectBuilder and only passes on a possible CoreException.
 */
package com.cyderex.ide.core.resources;

import org.eclipse.core.runtime.CoreException;

public class WebModelProjectBuilder extends AbstractEnterpriseProjectBuilder {
	
	//
	// Members
	//

	public static final String ID = "com.cyderex.ide.core.webmodelprojectbuilder"; //$NON-NLS-1$

	//
	// Constructor
	//
	
	public WebModelProjectBuilder() throws CoreException {
	}
}
