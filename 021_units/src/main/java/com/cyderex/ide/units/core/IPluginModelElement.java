/*
 * Common base of model elements: links to model, parent and project, error and warning status
 * strings, and a natural ordering.
 */
package com.cyderex.ide.units.core;

import org.eclipse.core.resources.IProject;

public interface IPluginModelElement extends Comparable<IPluginModelElement> {

	IPluginModel getPluginModel();

	IPluginModelElement getParent();

	String getErrorStatus();

	String getWarningStatus();

	IProject getProject();

}
