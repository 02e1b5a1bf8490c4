/*
 * Property section for an association that adds rows pairing the association's source and target
 * domain classes with server domain classes, plus a user server association row. The base class is
 * handed the count two and calls fillGridComposite to add these rows; refresh first lets the base
 * refresh, then reloads all three rows from the selected association and, for projects that are
 * not editable, locks only the user server association row.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.AssociationClipboardHandler;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.properties.items.ServerDomainClassPropertyItem;
import com.cyderex.ide.ui.properties.items.UserServerAssociationPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class AppUserAssociationMappingMobilePropertySection
		extends
		AbstractMappingMobilePropertySection {

	private ServerDomainClassPropertyItem serverDomainSourceClassPropertyItem;
	private ServerDomainClassPropertyItem serverDomainTargetClassPropertyItem;
	private UserServerAssociationPropertyItem userServerAssociationPropertyItem;

	public AppUserAssociationMappingMobilePropertySection() {
		super(2);
	}

	@Override
	protected void fillGridComposite(Composite gridComposite,
			int externalEditorsCount,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {

		// Each anonymous subclass tells the shared item which end of the association to read: this
		// one returns the source domain class and the next one the target, so the two rows differ
		// only in that getter and in their label.
		serverDomainSourceClassPropertyItem = new ServerDomainClassPropertyItem(
				"Server "
						+ AssociationClipboardHandler.SOURCE_DOMAIN_CLASS_PROPERTY
								.getLabel(), externalEditorsCount, false) {
			@Override
			protected IDomainClass getClientDomainClass(IMFElement model) {
				// The cast assumes the refreshed model is an IAssociation; another type throws
				// ClassCastException.
				return ((IAssociation) model).getSourceDomainClass();
			}
		};
		serverDomainSourceClassPropertyItem.createControls(gridComposite, this);

		serverDomainTargetClassPropertyItem = new ServerDomainClassPropertyItem(
				"Server "
						+ AssociationClipboardHandler.TARGET_DOMAIN_CLASS_PROPERTY
								.getLabel(), externalEditorsCount, false) {
			@Override
			protected IDomainClass getClientDomainClass(IMFElement model) {
				return ((IAssociation) model).getTargetDomainClass();
			}
		};
		serverDomainTargetClassPropertyItem.createControls(gridComposite, this);

		userServerAssociationPropertyItem = new UserServerAssociationPropertyItem(
				externalEditorsCount, true);
		userServerAssociationPropertyItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// Cast before the base refresh, so a selection that is not an association fails here with
		// ClassCastException before any row is touched.
		IAssociation association = (IAssociation) model;
		super.refresh(models, association, commonParent, isEditableProject,
				rootElement, referencedProjects);

		serverDomainSourceClassPropertyItem.refresh(models, association,
				commonParent, null);
		serverDomainTargetClassPropertyItem.refresh(models, association,
				commonParent, null);

		userServerAssociationPropertyItem.refresh(models, association,
				commonParent, null);
		if (!isEditableProject) {
			userServerAssociationPropertyItem.setEditable(false);
		}
	}
}
