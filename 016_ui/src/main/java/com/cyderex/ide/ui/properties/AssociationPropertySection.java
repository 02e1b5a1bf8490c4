/*
 * Property sheet section for an association in the web editor, built like the mobile one. It adds
 * a derivation query item and a cascade delete item for each role. refresh computes once whether
 * the association is part of the system model and disables every row when it is, and locks the
 * rows when the project is not editable. getCommand routes role rows to AssociationRole1 or
 * AssociationRole2. Derivation edits become a SetDerivationRoleQueryCommand, and every other edit
 * goes to the base class's getCommand.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.ui.commands.SetDerivationRoleQueryCommand;
import com.cyderex.ide.ui.properties.items.DerivationPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

/**
 * Property Section Class for association model element
 * 
 */
public final class AssociationPropertySection extends
		AbstractWebMLPropertySection {

	/**
	 * name id item 
	 */
	private IdPropertyItem idItem;
	/**
	 * Name item
	 */
	private TextFieldPropertyItem nameItem;
	/**
	 * Source item
	 */
	private TextFieldPropertyItem sourceEntity;
	/**
	 * desination role name
	 */
	private TextFieldPropertyItem directRoleName;
	/**
	 * Direct max cardinality item, backed by role 1's "maxCard".
	 */
	private MaxCardinalityPropertyItem sourceMaxCard;
	/**
	 * Direct derivation item. refresh gives it role 1 rather than the association, and getCommand
	 * turns its value into a SetDerivationRoleQueryCommand.
	 */
	private DerivationPropertyItem sourceDerivationItem;
	/**
	 * cascade delete item
	 */
	private NewBooleanPropertyItem sourceCascadeDelete;
	/**
	 * target item
	 */
	private TextFieldPropertyItem targetEntity;
	/**
	 * inverese role name
	 */
	private TextFieldPropertyItem inverseRoleName;
	/**
	 * target max cardinality
	 */
	private MaxCardinalityPropertyItem targetMaxCard;
	
	/**
	 * Inverse derivation item, backed by role 2's "derivationQuery". It is built with false where
	 * the source item gets true.
	 */
	private DerivationPropertyItem targetDerivationItem;
	
	/**
	 * Inverse cascade delete checkbox. Its state is read from role 2, and it is written as role
	 * 2's "cascadeDelete".
	 */
	private NewBooleanPropertyItem targetCascadeDelete;
	
	/**
	 * {@inheritDoc}
	 */
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Every item gets 2 here, where the mobile section passes 0.
		int externalEditorsCount = 2;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		sourceEntity = new TextFieldPropertyItem("sourceClass", "Source Class", true, externalEditorsCount);
		sourceEntity.createControls(gridComposite, this);
		directRoleName = new TextFieldPropertyItem("directRoleName", "Direct Role Name", false, externalEditorsCount);
		directRoleName.createControls(gridComposite, this);
		sourceMaxCard = new MaxCardinalityPropertyItem("sourceMaxCard", "Direct Max Card.", externalEditorsCount);
		sourceMaxCard.createControls(gridComposite, this);
		// The property id "sourceDerivationItem" is what getCommand matches. "derivationQuery" is
		// the role attribute the command sets.
		sourceDerivationItem = new DerivationPropertyItem("sourceDerivationItem", "derivationQuery", "Direct Derivation", true, externalEditorsCount);
		sourceDerivationItem.createControls(gridComposite, this);
		// The checkbox is refreshed with the association, so this override navigates to role 1
		// itself. Only the exact string "true" yields CHECKED; a missing, "false" or any other
		// value shows UNCHECKED.
		sourceCascadeDelete = new NewBooleanPropertyItem("sourceCascadeDelete", "Direct Cascade Del.", externalEditorsCount) {
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
				if ("true".equals(model.valueOf("AssociationRole1/@cascadeDelete"))) {
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
				} else {
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
				}
			}
		};
		sourceCascadeDelete.createControls(gridComposite, this);
		targetEntity = new TextFieldPropertyItem("targetClass", "Target Class", true, externalEditorsCount);
		targetEntity.createControls(gridComposite, this);
		inverseRoleName = new TextFieldPropertyItem("inverseRoleName", "Inverse Role Name", false, externalEditorsCount);
		inverseRoleName.createControls(gridComposite, this);
		targetMaxCard = new MaxCardinalityPropertyItem("targetMaxCard", "Inverse Max Card.", externalEditorsCount);
		targetMaxCard.createControls(gridComposite, this);
		targetDerivationItem = new DerivationPropertyItem("targetDerivationItem", "derivationQuery", "Inverse Derivation", false, externalEditorsCount);
		targetDerivationItem.createControls(gridComposite, this);
		// Same as the direct checkbox, but it reads AssociationRole2's cascadeDelete.
		targetCascadeDelete = new NewBooleanPropertyItem("targetCascadeDelete", "Inverse Cascade Del.", externalEditorsCount) {
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
				if ("true".equals(model.valueOf("AssociationRole2/@cascadeDelete"))) {
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
				} else {
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
				}
			}
		};
		targetCascadeDelete.createControls(gridComposite, this);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
						   IMFRootElement rootElement, IProject[] referencedProjects) {
		// Computed once and reused. Every item below is enabled only when the association is not
		// part of the system model.
		boolean isSystemModelPart = DomainModelHelper.isSystemModelPart(model);
		IAssociation rel = (IAssociation) model;
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		nameItem.setEnabled(!isSystemModelPart);
		sourceEntity.setText(rel.valueOf("id(@sourceClass)/@name"));
		sourceEntity.setEnabled(!isSystemModelPart);
		directRoleName.setText(rel.valueOf("AssociationRole1/@name"));
		directRoleName.setEnabled(!isSystemModelPart);
		// The second argument is the same not-system-part flag used for setEnabled.
		sourceMaxCard.refresh(rel.getAssociationRole1(), !isSystemModelPart);
		// The derivation item is refreshed with the role element, not the association.
		sourceDerivationItem.refresh(models, rel.getAssociationRole1(), commonParent, null);
		sourceDerivationItem.setEnabled(!isSystemModelPart);
		// Refreshed with the association; the getSingleState override reads role 1's attribute
		// from it.
		sourceCascadeDelete.refresh(models, model, commonParent, null);
		sourceCascadeDelete.setEnabled(!isSystemModelPart);
		targetEntity.setText(rel.valueOf("id(@targetClass)/@name"));
		targetEntity.setEnabled(!isSystemModelPart);
		inverseRoleName.setText(rel.valueOf("AssociationRole2/@name"));
		inverseRoleName.setEnabled(!isSystemModelPart);
		targetMaxCard.refresh(rel.getAssociationRole2(), !isSystemModelPart);
		targetDerivationItem.refresh(models, rel.getAssociationRole2(), commonParent, null);
		targetDerivationItem.setEnabled(!isSystemModelPart);
		targetCascadeDelete.refresh(models, model, commonParent, null);
		targetCascadeDelete.setEnabled(!isSystemModelPart);
		// Read-only is applied on top of the enabled state, so a non-editable project locks rows
		// even for non-system associations.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			sourceEntity.setReadOnly(true);
			directRoleName.setReadOnly(true);
			sourceMaxCard.setEditable(false);
			sourceDerivationItem.setEditable(false);
			sourceCascadeDelete.setEditable(false);
			targetEntity.setReadOnly(true);
			inverseRoleName.setReadOnly(true);
			targetMaxCard.setEditable(false);
			targetDerivationItem.setEditable(false);
			targetCascadeDelete.setEditable(false);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
		if (model != null && isSingleModel) {
			IAssociation rel = (IAssociation) model;
			String qname = propertyId;
			// Set only for the two derivation rows, which need their own command type.
			boolean derivationItem = false;
			if ("directRoleName".equals(propertyId)) {
				model = rel.getAssociationRole1();
				qname = "name";
			} else if ("sourceMaxCard".equals(propertyId)) {
				model = rel.getAssociationRole1();
				qname = "maxCard";
				value = value.equals("one") ? "1" : "N";
			} else if ("sourceDerivationItem".equals(propertyId)) {
				model = rel.getAssociationRole1();
				qname = "derivationQuery";
				derivationItem = true;
			} else if ("sourceCascadeDelete".equals(propertyId)) {
				model = rel.getAssociationRole1();
				// The checkbox value is forwarded unchanged to role 1's "cascadeDelete".
				qname = "cascadeDelete";
			} else if ("inverseRoleName".equals(propertyId)) {
				model = rel.getAssociationRole2();
				qname = "name";
			} else if ("targetMaxCard".equals(propertyId)) {
				model = rel.getAssociationRole2();
				qname = "maxCard";
				value = value.equals("one") ? "1" : "N";
			} else if ("targetDerivationItem".equals(propertyId)) {
				model = rel.getAssociationRole2();
				qname = "derivationQuery";
				derivationItem = true;
			} else if ("targetCascadeDelete".equals(propertyId)) {
				model = rel.getAssociationRole2();
				qname = "cascadeDelete";
			}
			// For role rows, model is whatever the role getter returned. If that role is null, no
			// command is made. For association rows, model is still the non-null argument.
			if (model == null) {
				return null;
			}
			if (derivationItem) {
				// A derivation row's value is expected to be a DerivationPropertyItem.Info, and
				// its query string replaces it.
				value = ((DerivationPropertyItem.Info)value).getDerivationQuery();
				// If nothing but whitespace remains after the query prefix is removed, an empty
				// string is stored instead. For example, a query holding only the prefix is saved
				// as "".
				if (StringUtils.isBlank(DomainModelHelper.removeQueryPrefix(value.toString()))) {
					value = "";
				}
				// The command gets the role, the attribute name, the association's model id and
				// the section's viewer. The label is the name GEF shows for the command, such as
				// in undo and redo.
				Command cmd = new SetDerivationRoleQueryCommand((IAssociationRole) model, qname, value.toString(), rel.getModelId(), getEditPartViewer());
				cmd.setLabel("Change Derivation Query");
				return cmd;
			}
			return super.getCommand(qname, model, value);
		}
		return null;
	}
}
