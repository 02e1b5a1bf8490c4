/*
 * Builds a mapping section whose controls start with a data-service project item in a new main
 * grid composite, placed after the superclass's own controls. That composite is then handed to
 * subclasses through fillGridComposite. Refresh updates only the project item.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.DataServiceProjectPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractMappingMobilePropertySection extends
		AbstractMappingPropertySection {
	
	private DataServiceProjectPropertyItem projectPropertyItem;
	
	/**
	 * The number of external editor columns passed to every item; the constructor rejects negative
	 * values with IllegalArgumentException.
	 */
	private final int externalEditorsCount;

	public AbstractMappingMobilePropertySection(int externalEditorsCount) {
		this.externalEditorsCount = externalEditorsCount;
		Preconditions.checkArgument(externalEditorsCount >= 0);
	}

	@Override
	public final void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		projectPropertyItem = new DataServiceProjectPropertyItem(
				externalEditorsCount);
		projectPropertyItem.createControls(gridComposite, this);

		fillGridComposite(gridComposite, externalEditorsCount,
				aTabbedPropertySheetPage);
	}

	/**
	 * Called once from createControls after the project item exists, so subclass items are laid
	 * out below it.
	 */
	protected abstract void fillGridComposite(Composite gridComposite,
			int externalEditorsCount,
			TabbedPropertySheetPage contextTabbedPropertySheetPage);

	/**
	 * Refreshes only the project item, passing no layout helper.
	 */
	@Override
	protected void refresh(List<IMFElement> models, IMFElement semanticElement,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement,IProject[] referencedProjects) {
		projectPropertyItem.refresh(models, semanticElement, commonParent, null);
	}

}
