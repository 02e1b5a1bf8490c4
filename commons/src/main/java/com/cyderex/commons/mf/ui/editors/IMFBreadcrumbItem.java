package com.cyderex.commons.mf.ui.editors;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import com.cyderex.commons.mf.IMFElement;

/** One item of a breadcrumb: an element, with the parent it stands under in the breadcrumb. */
public interface IMFBreadcrumbItem {

	IMFElement getElement();

	IMFElement getParentElement();

	/** Makes the item's control in the breadcrumb bar. */
	Control createControl(Composite parent);

	void dispose();
}
