/*
 * Property sheet section that shows an association in the mobile editor. createControls builds one
 * grid, in this row order: id, name, source class, direct role name, direct max cardinality,
 * target class, inverse role name and inverse max cardinality. refresh fills the rows from the
 * selected association. It reads the class names through the association's id references and the
 * role values from its two role elements, and it locks every editable row when the project is not
 * editable. getCommand maps an edit on a role row to the matching role element and attribute, then
 * hands it to the base class's getCommand.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IAssociation;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

/**
 * Property Section Class for association model element
 * 
 */
public final class AssociationMobilePropertySection extends
		AbstractMobilePropertySection {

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
	 * Direct (source side) max cardinality item. refresh loads it from AssociationRole1, and
	 * getCommand writes it as that role's "maxCard".
	 */
	private MaxCardinalityPropertyItem sourceMaxCard;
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
	 * {@inheritDoc}
	 */
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// The base class controls are created before the grid that every item below is placed in.
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Every item gets 0 here, where AssociationPropertySection passes 2.
		int externalEditorsCount = 0;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		// Each first argument is the property id that getCommand later receives. "name",
		// "sourceClass" and "targetClass" pass through unchanged, and the role ids are remapped
		// there. The third argument is true only for the two class rows.
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		sourceEntity = new TextFieldPropertyItem("sourceClass", "Source Class", true, externalEditorsCount);
		sourceEntity.createControls(gridComposite, this);
		directRoleName = new TextFieldPropertyItem("directRoleName", "Direct Role Name", false, externalEditorsCount);
		directRoleName.createControls(gridComposite, this);
		sourceMaxCard = new MaxCardinalityPropertyItem("sourceMaxCard", "Direct Max Card.", externalEditorsCount);
		sourceMaxCard.createControls(gridComposite, this);
		targetEntity = new TextFieldPropertyItem("targetClass", "Target Class", true, externalEditorsCount);
		targetEntity.createControls(gridComposite, this);
		inverseRoleName = new TextFieldPropertyItem("inverseRoleName", "Inverse Role Name", false, externalEditorsCount);
		inverseRoleName.createControls(gridComposite, this);
		targetMaxCard = new MaxCardinalityPropertyItem("targetMaxCard", "Inverse Max Card.", externalEditorsCount);
		targetMaxCard.createControls(gridComposite, this);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
						   IMFRootElement rootElement, IProject[] referencedProjects) {
		// The cast throws ClassCastException if the selected element is not an IAssociation.
		IAssociation rel = (IAssociation) model;
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		// The query resolves the sourceClass attribute as an id and reads that element's name, so
		// the row shows the class name rather than its id.
		sourceEntity.setText(rel.valueOf("id(@sourceClass)/@name"));
		directRoleName.setText(rel.valueOf("AssociationRole1/@name"));
		// Role 1 supplies the direct cardinality and role 2 the inverse one. This section always
		// passes true as the second argument.
		sourceMaxCard.refresh(rel.getAssociationRole1(), true);
		targetEntity.setText(rel.valueOf("id(@targetClass)/@name"));
		inverseRoleName.setText(rel.valueOf("AssociationRole2/@name"));
		targetMaxCard.refresh(rel.getAssociationRole2(), true);
		// Only the rows get locked; idItem is not touched here.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			sourceEntity.setReadOnly(true);
			directRoleName.setReadOnly(true);
			sourceMaxCard.setEditable(false);
			targetEntity.setReadOnly(true);
			inverseRoleName.setReadOnly(true);
			targetMaxCard.setEditable(false);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
		// A null model or a multi-element selection yields no command, so role edits apply to one
		// association at a time.
		if (model != null && isSingleModel) {
			IAssociation rel = (IAssociation) model;
			// qname defaults to the property id, so edits to "name" and the class rows apply to
			// the association itself under the same attribute name.
			String qname = propertyId;
			// Role name edits are redirected to role 1's own "name" attribute.
			if ("directRoleName".equals(propertyId)) {
				model = rel.getAssociationRole1();
				qname = "name";
			} else if ("sourceMaxCard".equals(propertyId)) {
				model = rel.getAssociationRole1();
				qname = "maxCard";
				// The UI value maps to the stored form: "one" becomes "1", and any other value
				// becomes "N". value must be non-null because equals is called on it.
				value = value.equals("one") ? "1" : "N";
			} else if ("inverseRoleName".equals(propertyId)) {
				model = rel.getAssociationRole2();
				qname = "name";
			} else if ("targetMaxCard".equals(propertyId)) {
				model = rel.getAssociationRole2();
				qname = "maxCard";
				value = value.equals("one") ? "1" : "N";
			}
			// model may now be a role element rather than the association.
			return super.getCommand(qname, model, value);
		}
		return null;
	}
}
