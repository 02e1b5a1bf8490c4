/*
 * Treats an attribute as a blank-separated list of ids: the ids come from its raw value, and the
 * shown text is the content rewritten by the compare label provider against the element's own
 * model.
 */
package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareLabelProvider;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

import org.eclipse.core.resources.IProject;

/**
 * An attribute holding ids: compared by the ids, shown with the labels of the elements.
 */
public class IdRefsPropertyDescriptor extends AttributePropertyDescriptor {

	public IdRefsPropertyDescriptor(String id, String labelText, boolean enabled, IMFCompareManager compareManager) {
		super(id, labelText, enabled, compareManager);
	}

	@Override
	public java.util.List<String> getLastIdRefsList(IMFElement elem, IProject project) {
		// Reads the raw value, so a default never adds ids: "a b" gives [a, b], and a missing
		// attribute gives [].
		return getLastIdRefsList(getValue(elem));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void updateControls(org.eclipse.swt.widgets.Control controls, IMFElement elem, IProject project,
			IMFElement secondaryElem, IProject secondaryProject) {
		if (controls instanceof org.eclipse.swt.widgets.Text && !controls.isDisposed()) {
			String text = "";
			if (elem != null) {
				IMFCompareLabelProvider<IMFElement> lp = getCompareManager().getCompareLabelProvider();
				String value = getContent(elem, project);
				// Without a label provider the ids show as stored, and a null result from the
				// provider clears the text.
				text = lp != null ? lp.getIdRefsValueAsText(elem.getRootElement(), value, project) : value;
			}
			((org.eclipse.swt.widgets.Text) controls).setText(text == null ? "" : text);
		}
	}
}
