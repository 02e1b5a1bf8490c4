/*
 * Builds and refreshes the mobile property tab for a domain class, with an id field, a name field,
 * an attribute-ordering editor and a singleton checkbox in one grid. createControls must run
 * first, because it is the only place the four item fields are assigned. refresh then reloads each
 * item from the selected elements and applies enablement and the project's edit lock.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.DomainClassClipboardHandler;
import com.cyderex.ide.ui.properties.items.OrderingPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class DomainClassMobilePropertySection extends
		AbstractMobilePropertySection {

	private IdPropertyItem idItem;
	private NamePropertyItem nameItem;
	private OrderingPropertyItem attributeOrderingItem;
	private NewBooleanPropertyItem singletonPropertyItem;

	@Override
	public void createControls(final Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		// Passed unchanged to every item in this section.
		int externalEditorsCount = 1;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new NamePropertyItem(externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		attributeOrderingItem = new OrderingPropertyItem(
				DomainClassClipboardHandler.ATTRIBUTE_ORDER.getAttributeName(),
				DomainClassClipboardHandler.ATTRIBUTE_ORDER.getLabel(),
				"Attribute", externalEditorsCount);
		attributeOrderingItem.createControls(gridComposite, this);

		singletonPropertyItem = new NewBooleanPropertyItem(
				DomainClassClipboardHandler.SINGLETON_PROPERTY
						.getAttributeName(),
				DomainClassClipboardHandler.SINGLETON_PROPERTY.getLabel(),
				externalEditorsCount);
		singletonPropertyItem.createControls(gridComposite, this);

	}

	/**
	 * Reloads every item from the current selection. A null model leaves the ordering editor
	 * disabled, and the singleton checkbox is disabled in every case, so it only displays the
	 * stored value.
	 */
	@Override
	protected void refresh(final List<IMFElement> models,
			final IMFElement model, final IMFElement commonParent,
			final boolean isEditableProject,
			final IMFRootElement rootElement, final IProject[] referencedProjects) {

		idItem.refresh(models, model, commonParent, null );
		nameItem.refresh(models, model, commonParent, null);


		attributeOrderingItem.refresh(models, model, commonParent, null);
		attributeOrderingItem.setEnabled(model != null);

		singletonPropertyItem.refresh(models, model, commonParent, null);
		singletonPropertyItem.setEnabled(false);

		// In a project that cannot be edited, the name, ordering and singleton items are locked;
		// the id item gets no lock here.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			
			attributeOrderingItem.setEditable(false);
			singletonPropertyItem.setEditable(false);
		}
	}

}
