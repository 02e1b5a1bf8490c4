/*
 * Mobile property tab for a domain model that creates an empty grid and nothing else.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class DomainModelMobilePropertySection extends
		AbstractMobilePropertySection {

	
	@Override
	public void createControls(final Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		getWidgetHelper().createMainGridComposite(parent);

	}

	/**
	 * Left empty because createControls creates no items, so there is nothing to reload or lock.
	 */
	@Override
	protected void refresh(final List<IMFElement> models,
			final IMFElement model, final IMFElement commonParent,
			final boolean isEditableProject,
			final IMFRootElement rootElement, final IProject[] referencedProjects) {
		
	}

}
