/*
 * Mapping section for an association role in the mobile editor. The constructor passes 1 to the
 * base class. fillGridComposite adds two rows: a server domain class row, whose client class is
 * the role's source domain class, and a server association role row. refresh first lets the base
 * class refresh with the role. It then refreshes both rows with it, and makes only the association
 * role row non-editable when the project is not editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.AssociationClipboardHandler;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.properties.items.ServerAssociationRolePropertyItem;
import com.cyderex.ide.ui.properties.items.ServerDomainClassPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Property Section Class for mapped association role model element
 * 
 */
public final class AssociationRoleMappingMobilePropertySection extends
		AbstractMappingMobilePropertySection {

	/**
	 * server domain class property item
	 */
	private ServerDomainClassPropertyItem serverDomainSourceClassPropertyItem;
	/**
	 * server association role property item
	 */
	private ServerAssociationRolePropertyItem serverAssociationRolePropertyItem;

	public AssociationRoleMappingMobilePropertySection() {
		super(1);
	}
	
	@Override
	protected void fillGridComposite(Composite gridComposite, 
									 int externalEditorsCount, 
									 TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// The anonymous override makes this row resolve its client domain class from the role's
		// source domain class. The label prefixes "Server " to the source domain class label from
		// AssociationClipboardHandler.
		serverDomainSourceClassPropertyItem = new ServerDomainClassPropertyItem("Server " + AssociationClipboardHandler.SOURCE_DOMAIN_CLASS_PROPERTY.getLabel(), externalEditorsCount, false) {
			protected IDomainClass getClientDomainClass(IMFElement model) {
				return ((IAssociationRole) model).getSourceDomainClass();
			}
		};
		serverDomainSourceClassPropertyItem.createControls(gridComposite, this);
		serverAssociationRolePropertyItem = new ServerAssociationRolePropertyItem(externalEditorsCount);
		serverAssociationRolePropertyItem.createControls(gridComposite, this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
						   IMFRootElement rootElement, IProject[] referencedProjects) {
		IAssociationRole associationRole = ((IAssociationRole) model);
		// The base refresh runs before the two rows are refreshed.
		super.refresh(models, associationRole, commonParent, isEditableProject, rootElement, referencedProjects);
		serverDomainSourceClassPropertyItem.refresh(models, associationRole, commonParent, null);
		serverAssociationRolePropertyItem.refresh(models, associationRole, commonParent, null);
		// The domain class row is left as is; only the association role row is locked.
		if (!isEditableProject) {
			serverAssociationRolePropertyItem.setEditable(false);
		}
	}
}
