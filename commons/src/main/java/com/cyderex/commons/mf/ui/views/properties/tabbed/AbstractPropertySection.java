/*
 * Adapts the Eclipse property section base to the MF page. When the page passed in is an MF page,
 * the call goes through the MF overload, which records the page for getTabbedPropertySheetPage
 * before the Eclipse base builds the controls.
 */
package com.cyderex.commons.mf.ui.views.properties.tabbed;

import org.eclipse.swt.widgets.Composite;

/**
 * Base of the MF property sections: the Eclipse section base, whose page is the MF page.
 */
public abstract class AbstractPropertySection extends org.eclipse.ui.views.properties.tabbed.AbstractPropertySection
		implements ISection {

	@Override
	public final void createControls(Composite parent,
			org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage aTabbedPropertySheetPage) {
		if (aTabbedPropertySheetPage instanceof TabbedPropertySheetPage) {
			createControls(parent, (TabbedPropertySheetPage) aTabbedPropertySheetPage);
		} else {
			super.createControls(parent, aTabbedPropertySheetPage);
		}
	}

	/**
	 * Stays null when the controls were created on a page that is not an MF page.
	 */
	private TabbedPropertySheetPage page;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		this.page = aTabbedPropertySheetPage;
		super.createControls(parent, aTabbedPropertySheetPage);
	}

	@Override
	public TabbedPropertySheetWidgetFactory getWidgetFactory() {
		org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory f = super.getWidgetFactory();
		// Null when the page's widget factory is not the MF one.
		return f instanceof TabbedPropertySheetWidgetFactory ? (TabbedPropertySheetWidgetFactory) f : null;
	}

	public TabbedPropertySheetPage getTabbedPropertySheetPage() {
		return page;
	}
}
