/*
 * Set-context-event property section that passes 2 to its base constructor. Its fillGridComposite
 * and refresh overrides forward every argument unchanged to the superclass, so its controls and
 * refresh behaviour are exactly those of AbstractSetContextEventPropertySection.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class OMLSetContextEventPropertySection extends
        AbstractSetContextEventPropertySection {

	public OMLSetContextEventPropertySection() {
		super(2);
	}
	
	@Override
	protected void fillGridComposite(Composite gridComposite, int externalEditorsCount,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.fillGridComposite(gridComposite, externalEditorsCount, aTabbedPropertySheetPage);
	}
	
	/**
	 * Pure delegation, with all six arguments passed through in the same order.
	 */
	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, final boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		super.refresh(models, model, commonParent, isEditableProject, rootElement, referencedProjects);
	}
}
