/*
 * Event section that adds no controls of its own: the grid hook is left empty and zero external
 * editors reach the superclass.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import org.eclipse.swt.widgets.Composite;

public final class GenericEventPropertySection extends AbstractEventNPortPropertySection {

	public GenericEventPropertySection() {
		super(0);
	}

	@Override
	protected void fillGridComposite(Composite gridComposite, int externalEditorsCount,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
	}

}
