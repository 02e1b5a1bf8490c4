/*
 * Each row of a property section builds its widgets in the section's composite, shows the selected
 * elements' values on refresh, and can be enabled or made read-only.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * An editable row of a property section.
 */
public interface IPropertyItem {

	void createControls(org.eclipse.swt.widgets.Composite parent, MFPropertySection propSection);

	void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data);

	void setEnabled(boolean enabled);

	boolean isEnabled();

	void setEditable(boolean editable);

	String getLabelText();
}
