package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareLabelProvider;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

import org.eclipse.core.resources.IProject;

/**
 * Base of the descriptors of an element's own properties.
 */
public abstract class AbstractPropertyDescriptor extends AbstractBasePropertyDescriptor {

	protected AbstractPropertyDescriptor(String id, String labelText, boolean enabled, IMFCompareManager compareManager) {
		super(id, labelText, enabled, compareManager);
	}

	/** The ids of value (separated by spaces) shown with the labels of their elements. */
	@SuppressWarnings("unchecked")
	protected static String getIdRefsContent(IMFElement elem, IProject project, String value,
			IMFCompareManager compareManager) {
		if (elem == null || value == null || value.isEmpty()) {
			return value == null ? "" : value;
		}
		IMFCompareLabelProvider<IMFElement> lp = compareManager.getCompareLabelProvider();
		String text = lp != null ? lp.getIdRefsValueAsText(elem.getRootElement(), value, project) : value;
		return text == null ? value : text;
	}
}
