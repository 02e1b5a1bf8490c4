/*
 * Edits how a generalization is mapped: the table attribute of its owning domain class and its
 * join criteria. createControls places a table text item and a join column item in one grid.
 * refresh reads the parent domain class and asks DomainModelHelper for its mapping database and
 * its refreshed mapping database. It then enables each item from those results and locks both
 * items for non-editable projects.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.properties.items.JoinColumnPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class GeneralizationMappingPropertySection extends AbstractWebMLPropertySection {

	private JoinColumnPropertyItem columnItem;

	private TextFieldPropertyItem tableItem;

	/**
	 * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#createControls(org.eclipse.swt.widgets.Composite,
	 *      com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// One external editor is passed to both items below.
		int externalEditorsCount = 1;
		tableItem = new TextFieldPropertyItem("db:table", "Table", true, externalEditorsCount);
		tableItem.createControls(gridComposite, this);
		columnItem = new JoinColumnPropertyItem("Join Criteria", externalEditorsCount);
		columnItem.createControls(gridComposite, this);
	}

	/**
	 * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#refresh(java.util.List,
	 *      com.cyderex.commons.mf.IMFElement,
	 *      com.cyderex.commons.mf.IMFElement, boolean, com.cyderex.commons.mf.IMFRootElement,
	 *      org.eclipse.core.resources.IProject[])
	 */
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The path reads db:table from the parent element, the same domain class cast below, not
		// from the generalization itself.
		tableItem.setText(model.valueOf("../@db:table"));
		// Assumes the parent is always a domain class; any other parent type fails here with
		// ClassCastException.
		IDomainClass entity = (IDomainClass) model.getParentElement();
		IDatabase db = DomainModelHelper.getMappingDatabase(entity);
		IDatabase refreshedDb = DomainModelHelper.getRefreshedMappingDatabase(entity);
		// The table needs both databases while the join column needs only the mapping one. For
		// example, a mapped entity whose refreshed database is null keeps the join column enabled
		// but disables the table.
		tableItem.setEnabled(db != null && refreshedDb != null);
		columnItem.setEnabled(db != null);
		// The join item refreshes even when disabled, so it still shows current values.
		columnItem.refresh(models, model, commonParent, null);
		// Read-only is applied after the enable calls, so both restrictions can hold together.
		if (!isEditableProject) {
			tableItem.setReadOnly(true);
			columnItem.setEditable(false);
		}
	}

}
