/*
 * Compares a password attribute by its real content but fills the text with one asterisk per
 * character.
 */
package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

import org.eclipse.core.resources.IProject;

/**
 * A password attribute: compared by value, shown masked.
 */
public class PasswordPropertyDescriptor extends AttributePropertyDescriptor {

	public PasswordPropertyDescriptor(String id, String labelText, boolean enabled, IMFCompareManager compareManager) {
		super(id, labelText, enabled, compareManager);
	}

	/**
	 * Passes the default through, so an absent password compares and shows as the masked default.
	 */
	public PasswordPropertyDescriptor(String id, String labelText, boolean enabled, String defaultValue,
			IMFCompareManager compareManager) {
		super(id, labelText, enabled, defaultValue, compareManager);
	}

	@Override
	public void updateControls(org.eclipse.swt.widgets.Control controls, IMFElement elem, IProject project,
			IMFElement secondaryElem, IProject secondaryProject) {
		if (controls instanceof org.eclipse.swt.widgets.Text && !controls.isDisposed()) {
			// The regex dot matches any character except a line terminator, so "abc" shows as
			// "***", and a null elem shows nothing.
			String v = elem == null ? "" : getContent(elem, project);
			((org.eclipse.swt.widgets.Text) controls).setText(v.replaceAll(".", "*"));
		}
	}
}
