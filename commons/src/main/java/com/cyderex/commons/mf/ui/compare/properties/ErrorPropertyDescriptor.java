/*
 * Stands in for a property that could not be described and shows the same error text for any
 * element, so both sides always compare equal.
 */
package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.UndoManager;

import org.eclipse.core.resources.IProject;

/**
 * A property that could not be described: shows its error and is never copied.
 */
public class ErrorPropertyDescriptor extends AbstractBasePropertyDescriptor {

	private final String errorStatus;

	public ErrorPropertyDescriptor(String labelText, String errorStatus, IMFCompareManager compareManager) {
		// The id is built from the label, so two error descriptors with the same label share an
		// id; they are never enabled.
		super("error:" + labelText, labelText, false, compareManager);
		this.errorStatus = errorStatus;
	}

	@Override
	public String getContent(IMFElement elem, IProject project) {
		return errorStatus == null ? "" : errorStatus;
	}

	@Override
	public UndoManager.CompoundOperation copy(IMFElement sourceElem, IProject sourceProject, IMFElement targetElem,
			IProject targetProject) {
		// Null tells the caller that no change was made.
		return null;
	}
}
