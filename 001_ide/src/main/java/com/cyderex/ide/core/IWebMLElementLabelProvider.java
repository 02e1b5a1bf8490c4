/*
 * Extends the element label provider with text for id-reference attributes, either read from an
 * element or resolved from a raw value against a root element and project.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;

import org.eclipse.core.resources.IProject;

public interface IWebMLElementLabelProvider extends IMFElementLabelProvider {

	public String getIdRefsAttributeAsText(IMFElement element, String attributeName);

	public String getIdRefsValueAsText(IMFRootElement rootElement, String value, IProject project, boolean ide);

}
