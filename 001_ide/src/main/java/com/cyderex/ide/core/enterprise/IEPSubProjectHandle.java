/*
 * Pairs a workspace project with its nature id.
 */
package com.cyderex.ide.core.enterprise;

import org.eclipse.core.resources.IProject;

public
interface IEPSubProjectHandle {

	public IProject getProject();
	
	public String getNatureId();
	
}
