/*
 * Shows read-only statistics for a domain model: counts of entities, attributes and relationships,
 * each with how many are derived, plus how many entities are volatile. The counts are recomputed
 * on every refresh from absolute paths into the whole project document, not from the selected
 * elements.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IAssociation;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class DomainModelStatisticsPropertySection extends
		AbstractStatisticsPropertySection {

	private TextFieldPropertyItem entityCountItem;
	private TextFieldPropertyItem relCountItem;
	private TextFieldPropertyItem attributesCountItem;
	
	@Override
	public void createControls(final Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		int externalEditorsCount = 0;
		
		entityCountItem = new TextFieldPropertyItem("entityCount", "Nr. of Entities", true, externalEditorsCount);
		entityCountItem.createControls(gridComposite, this);
		
		attributesCountItem = new TextFieldPropertyItem("attributesCount", "Nr. of Attributes", true, externalEditorsCount);
		attributesCountItem.createControls(gridComposite, this);

		relCountItem = new TextFieldPropertyItem("relCount", "Nr. of Relationships", true, externalEditorsCount);
		relCountItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(final List<IMFElement> models,
			final IMFElement model, final IMFElement commonParent,
			final boolean isEditableProject,
			final IMFRootElement rootElement, final IProject[] referencedProjects) {

		
		// Three XPath counts over every Entity at any depth under DomainModel build text such as
		// "12 [3 derived] [2 volatile]". Derived means a non-empty derivationQuery, and volatile
		// means duration "volatile".
		String entityCount = model.valueOf("count(/WebProject/DomainModel//Entity)") + 
				" [" + model.valueOf("count(/WebProject/DomainModel//Entity[@derivationQuery != ''])") + " derived]" + 
				" [" + model.valueOf("count(/WebProject/DomainModel//Entity[@duration = 'volatile'])") + " volatile]";
		
				
		entityCountItem.setText(entityCount);
		
		// Attributes are counted only as direct children of entities, which gives text such as "40
		// [5 derived]".
		String attributesCount = model.valueOf("count(/WebProject/DomainModel//Entity/Attribute)") + " [" + model.valueOf("count(/WebProject/DomainModel//Entity/Attribute[@derivationQuery != ''])") + " derived]";
		
		attributesCountItem.setText(attributesCount);
		
		// Only associations directly under DomainModel are selected. Each one adds to relNum, and
		// each one that reports a derivation query also adds to derivedRelNum, so five
		// associations with one derived give "5 [1 derived]".
		List<IAssociation> rels = model.selectElements("/WebProject/DomainModel/Association");
		int relNum = 0;
		int derivedRelNum = 0;
		for (IAssociation rel : rels) {
			relNum++;
			if (rel.hasDerivationQuery()) {
				derivedRelNum++;
			}
		}
				
		String relsCount = relNum + 
				" [" + derivedRelNum + " derived]";
				
		relCountItem.setText(relsCount);

		
		if (!isEditableProject) {
			entityCountItem.setReadOnly(true);
			attributesCountItem.setReadOnly(true);
			relCountItem.setReadOnly(true);
		}
	}

}
