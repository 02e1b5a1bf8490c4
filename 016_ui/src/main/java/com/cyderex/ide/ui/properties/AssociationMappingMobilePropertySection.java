/*
 * Adds server side mapping rows for an association on top of the rows that
 * AbstractMappingMobilePropertySection provides. There are two server domain class rows, one for
 * the source and one for the target, plus a server association row. fillGridComposite receives the
 * grid and the editor count from the base class and stores the three items in fields. refresh then
 * loads the association into them after the base class has refreshed its own rows.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.AssociationClipboardHandler;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.properties.items.ServerAssociationPropertyItem;
import com.cyderex.ide.ui.properties.items.ServerDomainClassPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class AssociationMappingMobilePropertySection
		extends
			AbstractMappingMobilePropertySection {

	private ServerDomainClassPropertyItem serverDomainSourceClassPropertyItem;
	private ServerDomainClassPropertyItem serverDomainTargetClassPropertyItem;
	private ServerAssociationPropertyItem serverAssociationPropertyItem;

	public AssociationMappingMobilePropertySection() {
		// The value 2 is passed to the base class constructor unchanged.
		super(2);
	}

	@Override
	protected void fillGridComposite(Composite gridComposite,
			int externalEditorsCount,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// The row label is "Server " followed by the label of the source domain class property.
		// The anonymous subclass tells the item which client domain class to use by reading the
		// association's source class. The model must therefore be an IAssociation, or the cast
		// throws.
		serverDomainSourceClassPropertyItem = new ServerDomainClassPropertyItem(
				new StringBuilder("Server ")
						.append(AssociationClipboardHandler.SOURCE_DOMAIN_CLASS_PROPERTY
								.getLabel()).toString(),
				externalEditorsCount, false) {
			@Override
			protected IDomainClass getClientDomainClass(IMFElement model) {
				return ((IAssociation) model).getSourceDomainClass();
			}
		};
		serverDomainSourceClassPropertyItem.createControls(gridComposite, this);
		// Built the same way as the source row, but resolved through the association's target
		// domain class.
		serverDomainTargetClassPropertyItem = new ServerDomainClassPropertyItem(
				new StringBuilder("Server ")
						.append(AssociationClipboardHandler.TARGET_DOMAIN_CLASS_PROPERTY
								.getLabel()).toString(),
				externalEditorsCount, false) {
			@Override
			protected IDomainClass getClientDomainClass(IMFElement model) {
				return ((IAssociation) model).getTargetDomainClass();
			}
		};
		serverDomainTargetClassPropertyItem.createControls(gridComposite, this);
		serverAssociationPropertyItem = new ServerAssociationPropertyItem(
				externalEditorsCount, true);
		serverAssociationPropertyItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		IAssociation association = (IAssociation) model;
		// The base class rows are refreshed before this section's three rows.
		super.refresh(models, association, commonParent, isEditableProject,
				rootElement, referencedProjects);
		serverDomainSourceClassPropertyItem.refresh(models, association,
				commonParent, null);
		serverDomainTargetClassPropertyItem.refresh(models, association,
				commonParent, null);
		serverAssociationPropertyItem.refresh(models, association, commonParent,
				null);
		// In a project that cannot be edited, only the server association row is set non-editable
		// here. Neither domain class row is changed by this method.
		if (!isEditableProject) {
			serverAssociationPropertyItem.setEditable(false);
		}
	}
}
