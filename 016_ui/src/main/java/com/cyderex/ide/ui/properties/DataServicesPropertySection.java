/*
 * Builds and refreshes the property section for a data services element, covering database,
 * schema, table prefix, permissions and caching. createControls must run before refresh, because
 * it creates the items that refresh later fills. Each item is placed in one shared grid composite
 * and registered with this section. Most attribute names and labels come from
 * DataServicesClipboardHandler property descriptors, so this section edits the same attributes
 * that handler reads. On refresh, the schema choices are worked out from the database resolved for
 * the model. Caching shows the element's own value, with the inherited caching as its fallback.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.operations.DataServicesClipboardHandler;
import com.cyderex.ide.core.operations.DataServicesClipboardHandler.Caching;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.properties.items.PermissionsPropertyItem;
import com.cyderex.ide.ui.properties.items.QuartzDatabasePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class DataServicesPropertySection extends AbstractWebMLPropertySection {
	/**
	 * Item for the database reference; refresh resolves the database from this attribute to build
	 * the schema choices.
	 */
	private QuartzDatabasePropertyItem dataServiceDatabaseItem;
	private ComboPropertyItem dataServiceSchemaItem;
	private TextFieldPropertyItem dataServiceTablePrefixItem;
	private PermissionsPropertyItem permissionsPropertyItem;
	private ComboPropertyItem cachingItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

		// The same count of 2 is passed to all five item constructors below, so every row in this
		// section is laid out alike.
		int externalEditorsCount = 2;
		dataServiceDatabaseItem = new QuartzDatabasePropertyItem(DataServicesClipboardHandler.DATA_SERVICES_DATABASE_PROPERTY.getAttributeName(), DataServicesClipboardHandler.DATA_SERVICES_DATABASE_PROPERTY.getLabel(), true, externalEditorsCount);
		dataServiceDatabaseItem.createControls(gridComposite, this);
		dataServiceSchemaItem = new ComboPropertyItem(DataServicesClipboardHandler.DATA_SERVICES_SCHEMA_PROPERTY.getAttributeName(), DataServicesClipboardHandler.DATA_SERVICES_SCHEMA_PROPERTY.getLabel(), externalEditorsCount);
		dataServiceSchemaItem.createControls(gridComposite, this);
		// Registers two messages for the schema combo: one for the element's own value and one for
		// an inherited value that cannot be found.
		registerDefaultErrorIcons(dataServiceSchemaItem, "Schema not found", "Inherited schema not found");
		dataServiceTablePrefixItem = new TextFieldPropertyItem(DataServicesClipboardHandler.DATA_SERVICES_TABLE_PREFIX_PROPERTY.getAttributeName(), DataServicesClipboardHandler.DATA_SERVICES_TABLE_PREFIX_PROPERTY.getLabel(), false, externalEditorsCount);
		dataServiceTablePrefixItem.createControls(gridComposite, this);
		permissionsPropertyItem = new PermissionsPropertyItem("Services Configuration", IDataServices.class, externalEditorsCount);
		permissionsPropertyItem.createControls(gridComposite, this);
		cachingItem = new ComboPropertyItem(DataServicesClipboardHandler.DATA_SERVICE_CACHING_PROPERTY.getAttributeName(), DataServicesClipboardHandler.DATA_SERVICE_CACHING_PROPERTY.getLabel(), externalEditorsCount);
		cachingItem.createControls(gridComposite, this);
		// values and label are parallel arrays. The empty value is shown with the default-cache
		// label, so storing "" means default caching, and NO_CACHE is the only explicit value
		// offered.
		String[] values = new String[] { "", DataServicesClipboardHandler.Caching.NO_CACHE.value };
		String[] label = new String[] { DataServicesClipboardHandler.Caching.DEFAULT_CACHE.label, DataServicesClipboardHandler.Caching.NO_CACHE.label };
		cachingItem.setItems(values, label, "", "", "");
		registerDefaultErrorIcons(cachingItem,"Invalid caching","");
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// The cast assumes that this section is only shown for IDataServices elements.
		IDataServices dataServices = (IDataServices) model;

		dataServiceDatabaseItem.refresh(models, model, commonParent, null);
		// The database is resolved from the model's database attribute. It is then passed to
		// refreshSchemaItem, which fills the schema combo for that database.
		IDatabase refreshedDb = DomainModelHelper.getRefreshedMappingDatabase(model,DataServicesClipboardHandler.DATA_SERVICES_DATABASE_PROPERTY.getAttributeName());
		// '@' is a char, and adding it to a String gives an attribute path such as "@" plus the
		// schema attribute name.
		AbstractMappingPropertySection.refreshSchemaItem(model, refreshedDb, '@' + DataServicesClipboardHandler.DATA_SERVICES_SCHEMA_PROPERTY.getAttributeName(), dataServiceSchemaItem, isEditableProject);
		dataServiceTablePrefixItem.refresh(models, model, commonParent, null);
		dataServiceDatabaseItem.setEnabled(true);
		dataServiceTablePrefixItem.setEnabled(true);

		permissionsPropertyItem.refresh(models, model, commonParent, null);
		permissionsPropertyItem.setEnabled(dataServices != null);

		// Works out the caching the element inherits, which is used below as the fallback value.
		Caching inheritedCaching = DataServicesClipboardHandler.getCaching(model);
		// DEFAULT_CACHE is mapped to "" so that it matches the empty combo entry registered in
		// createControls; any other inherited caching is passed as its value string.
		cachingItem.setText(model.valueOf('@' + DataServicesClipboardHandler.DATA_SERVICE_CACHING_PROPERTY.getAttributeName()), (inheritedCaching == Caching.DEFAULT_CACHE) ? "" : inheritedCaching.value, Caching.DEFAULT_CACHE.label);
		cachingItem.setEnabled(true);
		cachingItem.setEnabled(true);

		// Runs after all the setEnabled calls. Read-only projects keep the values visible but lock
		// editing, using setEditable on some items and setReadOnly on the table prefix.
		if (!isEditableProject) {
			dataServiceDatabaseItem.setEditable(false);
			dataServiceTablePrefixItem.setReadOnly(true);
			permissionsPropertyItem.setEditable(false);
			cachingItem.setEditable(false);
		}
	}
}
