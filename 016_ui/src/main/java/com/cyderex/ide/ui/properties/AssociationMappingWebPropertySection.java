/*
 * Maps an association, or one of its roles, onto database storage: database, schema, table, a
 * database view flag and join columns. createControls builds the rows in one grid with an external
 * editor count of 2. refresh fills the database row, then resolves the refreshed mapping database
 * once. It passes that database to the inherited schema and table refresh helpers, scoping the
 * table lookup by the schema that DomainModelHelper reports as current. The view flag is shown as
 * checked when the association has a derivation query and is disabled in that case. A role model
 * is replaced by its parent association before the association is read.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.properties.items.DBElementPropertyItem;
import com.cyderex.ide.ui.properties.items.DatabasePropertyItem;
import com.cyderex.ide.ui.properties.items.JoinColumnPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class AssociationMappingWebPropertySection extends AbstractMappingPropertySection {

	private DatabasePropertyItem dbItem;
	private ComboPropertyItem schemaItem;
	private DBElementPropertyItem tableItem;
	private JoinColumnPropertyItem columnItem;
	private NewBooleanPropertyItem isViewItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

		int externalEditorsCount = 2;

		dbItem = new DatabasePropertyItem("db:database", "Database", externalEditorsCount);
		dbItem.createControls(gridComposite, this);

		// Schema Property
		schemaItem = new ComboPropertyItem("db:schema", "Schema", externalEditorsCount);
		schemaItem.createControls(gridComposite, this);
		// The schema row uses separate error messages for a missing schema of its own and a
		// missing inherited schema.
		registerDefaultErrorIcons(schemaItem, "Schema not found", "Inherited schema not found");

		// Table Property
		tableItem = new DBElementPropertyItem("db:table", "Table", externalEditorsCount){
			protected boolean accectErrorStatusIfNotEditable() {
				return true;
			}
		};
		tableItem.createControls(gridComposite, this);
		registerDefaultErrorIcons(tableItem, "Table not found", "");

		isViewItem = new NewBooleanPropertyItem("db:isView", "Database View", externalEditorsCount){
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
				if (model instanceof IAssociationRole){
					model = model.getParentElement();
				}
				IAssociation rel = (IAssociation) model;
				if (rel.hasDerivationQuery() || "true".equals(model.valueOf("@db:isView"))){
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
				}
				return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
			}
		};
		isViewItem.createControls(gridComposite, this);
		
		columnItem = new JoinColumnPropertyItem("Columns", externalEditorsCount);
		columnItem.createControls(gridComposite, this);	
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {

		dbItem.refresh(models, model, commonParent, null);
		dbItem.setEnabled(true);

		// The refreshed database is computed once and shared by the schema and table refreshes, so
		// both rows check against the same database.
		IDatabase refreshedDb = DomainModelHelper.getRefreshedMappingDatabase(model);
		// The schema and table helpers receive isEditableProject directly. The closing block
		// therefore locks only the database, column and view rows.
		refreshSchemaItem(model, refreshedDb, "@db:schema", schemaItem, isEditableProject);
		String currentSchema = DomainModelHelper.getCurrentSchema(model);
		refreshTableItem(model, currentSchema, refreshedDb, tableItem, isEditableProject);

		columnItem.setEnabled(true);
		columnItem.refresh(models, model, commonParent, null);
		isViewItem.refresh(models, model, commonParent, null);
		// Roles are lifted to their parent association, as in getSingleState. A model that is
		// neither an IAssociationRole nor an IAssociation fails the cast on the next line.
		if (model instanceof IAssociationRole){
			model = model.getParentElement();
		}
		IAssociation rel = (IAssociation) model;
		// A derivation query already forces the view flag to checked, so the flag can be toggled
		// only when no query exists.
		if (!rel.hasDerivationQuery()){
			isViewItem.setEnabled(true);
		}
		else {
			isViewItem.setEnabled(false);
		}
		
		if (!isEditableProject) {
			dbItem.setEditable(false);
			columnItem.setEditable(false);
			isViewItem.setEditable(false);
		}
	}
}
