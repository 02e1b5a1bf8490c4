/*
 * Base for model elements that keep their model, their parent and error and warning status
 * strings, and order themselves by toString text. getProject walks up the parent chain and returns
 * null at an element with no parent, unless some element on the way overrides it.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;

import org.eclipse.core.resources.IProject;

abstract class AbstractPluginModelElement implements IPluginModelElement {
	private final IPluginModel pluginModel;
	private final IPluginModelElement parent;
	private String errorStatus, warningStatus;

	public AbstractPluginModelElement(IPluginModel pluginModel, final IPluginModelElement parent) {
		this.pluginModel = pluginModel;
		this.parent = parent;
	}

	/**
	 * {@inheritDoc}
	 */
	public IPluginModel getPluginModel() {
		return pluginModel;
	}

	/**
	 * {@inheritDoc}
	 */
	public IPluginModelElement getParent() {
		return parent;
	}

	/**
	 * {@inheritDoc}
	 */
	public final int compareTo(final IPluginModelElement obj) {
		return toString().compareTo(obj.toString());
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getErrorStatus() {
		return errorStatus;
	}

	public final void setErrorStatus(final String errorStatus) {
		this.errorStatus = errorStatus;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getWarningStatus() {
		return warningStatus;
	}

	public final void setWarningStatus(final String warningStatus) {
		this.warningStatus = warningStatus;
	}

	/**
	 * {@inheritDoc}
	 */
	public IProject getProject() {
		// Recurses through each ancestor's getProject, so the first override on the way decides
		// the project.
		IPluginModelElement parent = getParent();
		if (parent != null) {
			return parent.getProject();
		}
		return null;
	}

}
