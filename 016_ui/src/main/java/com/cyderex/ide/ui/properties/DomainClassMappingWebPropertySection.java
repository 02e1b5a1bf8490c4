/*
 * Builds the database mapping tab of domain classes: volatile storage, database, schema, table and
 * a database-view flag. refresh splits these into two groups by the duration attribute. A value of
 * exactly "persistent" enables database, schema, table and the view flag and disables volatile
 * storage; any other value does the reverse. Schema and table are refreshed through base helpers,
 * using the mapping database and current schema that DomainModelHelper resolves for the model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.properties.items.DBElementPropertyItem;
import com.cyderex.ide.ui.properties.items.DatabasePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Maps domain classes to database tables
 */
public class DomainClassMappingWebPropertySection
		extends
		AbstractMappingPropertySection implements IBulkSection {

	/**
	 * Used only for non-persistent classes, offering Java Beans storage or an in-memory database.
	 */
	private ComboPropertyItem volatileStorageItem;

	private DatabasePropertyItem dbItem;

	private ComboPropertyItem schemaItem;

	private DBElementPropertyItem tableItem;

	private NewBooleanPropertyItem isViewItem;

	public DomainClassMappingWebPropertySection() {
	}

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		int externalEditorsCount = 2;
		volatileStorageItem = new ComboPropertyItem("volatileStorage",
				"Volatile Storage", externalEditorsCount, true);
		volatileStorageItem.createControls(gridComposite, this);
		// Stored values "" and "database" map to "Java Beans" and "In-memory Database"; an empty
		// stored value shows as Java Beans.
		volatileStorageItem.setItems(
				new String[] { "", "database" },
				new String[] { "Java Beans", "In-memory Database" }, "", "",
				"Java Beans");

		dbItem = new DatabasePropertyItem("db:database", "Database",
				externalEditorsCount);
		dbItem.createControls(gridComposite, this);

		schemaItem = new ComboPropertyItem("db:schema",
				"Schema", externalEditorsCount);
		schemaItem.createControls(gridComposite, this);
		// Gives one message when the schema is missing and another when an inherited schema is
		// missing.
		registerDefaultErrorIcons(schemaItem, "Schema not found",
				"Inherited schema not found");

		tableItem = new DBElementPropertyItem("db:table",
				"Table", externalEditorsCount) {
			@Override
			protected boolean accectErrorStatusIfNotEditable() {
				return true;
			}
		};
		tableItem.createControls(gridComposite, this);
		// Table errors get only the "Table not found" message; the inherited message is left
		// empty.
		registerDefaultErrorIcons(tableItem, "Table not found",
				"");
		
		// a class with a derivation query is always shown as a view
		isViewItem = new NewBooleanPropertyItem("db:isView",
				"Database View", externalEditorsCount) {
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(
					IMFElement model, Object data) {
				// Unchecked only when the class has no derivation query and db:isView is not
				// "true"; either condition alone shows the box checked.
				if ((!((IDomainClass)model).hasDerivationQuery() && 
					!"true".equals(model.valueOf("@db:isView")))) {
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
				} else {
					return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
				}					
			}
		};
		isViewItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// Only the exact value "persistent" counts; a null model counts as not persistent.
		boolean isPersistent = model != null
				&& model.valueOf("@duration").equals("persistent");

		volatileStorageItem.refresh(models, model, commonParent, null);
		volatileStorageItem.setEnabled(!isPersistent);

		dbItem.refresh(models, model, commonParent, null);
		dbItem.setEnabled(isPersistent);

		// This one database is used for both the schema and the table refresh, and the table
		// lookup also takes the current schema that the helper resolves.
		IDatabase refreshedDb = DomainModelHelper
				.getRefreshedMappingDatabase(model);
		refreshSchemaItem(model, refreshedDb, "@db:schema",
				schemaItem, isEditableProject);
		String currentSchema = DomainModelHelper
				.getCurrentSchema(model);
		refreshTableItem(model, currentSchema, refreshedDb, tableItem,
				isEditableProject);

		// Applied after the helpers run, so a non-persistent class keeps schema and table disabled
		// whatever the helpers set.
		if (!isPersistent) {
			schemaItem.setEnabled(false);
			tableItem.setEnabled(false);
		}
		isViewItem.refresh(models, model, commonParent, null);
		isViewItem.setEnabled(isPersistent);
		
		// Schema and table are not locked here because the helpers already received
		// isEditableProject.
		if (!isEditableProject) {
			volatileStorageItem.setEditable(false);
			dbItem.setEditable(false);
			isViewItem.setEditable(false);
		}
	}

}
