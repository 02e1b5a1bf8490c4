package com.cyderex.commons.mf.ui.views.properties.tabbed;

import org.eclipse.swt.widgets.Composite;

/**
 * A section of the tabbed property sheet, created on the MF page. The Eclipse variant of
 * createControls forwards to this one when the page is an MF page.
 */
public interface ISection extends org.eclipse.ui.views.properties.tabbed.ISection {

	void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage);
}
