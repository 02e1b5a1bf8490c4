/*
 * Holds the server-side mapping of a mobile attribute, using two property items: one for the
 * server domain class and one for the server attribute. fillGridComposite creates both items in
 * the grid. refresh calls the base refresh first and then refreshes each item against the current
 * selection. Because refresh dereferences both fields, fillGridComposite must have run before it.
 * In a read-only project, only the attribute item is locked.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.DomainClassClipboardHandler;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.properties.items.ServerAttributePropertyItem;
import com.cyderex.ide.ui.properties.items.ServerDomainClassPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class AttributeMappingMobilePropertySection extends
		AbstractMappingMobilePropertySection {

	private ServerDomainClassPropertyItem serverDomainClassPropertyItem;
	private ServerAttributePropertyItem serverAttributePropertyItem;

	public AttributeMappingMobilePropertySection() {
		super(2);
	}

	protected void fillGridComposite(
			Composite gridComposite,
			int externalEditorsCount,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		// The anonymous override makes the class item work from the domain class that owns the
		// selected attribute, not from the attribute itself. The cast expects the model to be an
		// IAttribute.
		serverDomainClassPropertyItem = new ServerDomainClassPropertyItem(
				DomainClassClipboardHandler.SERVER_CLASS_ID_PROPERTY
						.getLabel(), externalEditorsCount, false) {
			protected IDomainClass getClientDomainClass(IMFElement model) {
				return ((IAttribute) model).getParentDomainClass();
			}
		};
		serverDomainClassPropertyItem.createControls(gridComposite, this);
		serverAttributePropertyItem = new ServerAttributePropertyItem(externalEditorsCount, true);
		serverAttributePropertyItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The base refresh runs before the two items are refreshed.
		super.refresh(models, model, commonParent, isEditableProject, rootElement, referencedProjects);
		serverDomainClassPropertyItem.refresh(models, model, commonParent, null);
		serverAttributePropertyItem.refresh(models, model, commonParent, null);
		// Only the attribute item is made non-editable. The domain class item keeps whatever state
		// its own refresh left.
		if (!isEditableProject) {
            serverAttributePropertyItem.setEditable(false);
        }
	}

}
