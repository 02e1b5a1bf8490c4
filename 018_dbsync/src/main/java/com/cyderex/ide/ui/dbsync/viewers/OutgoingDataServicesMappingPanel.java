/*
 * Shows the schema and table prefix of the data services mapping and lists, read-only, the table
 * names they produce. Each name is built from DBConstants.DEFAULT_DATA_SERVICES_TABLES by adding
 * the prefix, applying the database type's case style and qualifying with the schema.
 * updateHeaders refills the list so it follows header edits.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.commons.db.DBConstants;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;
import com.cyderex.ide.ui.dbsync.ModelValidator;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.DataServices;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class OutgoingDataServicesMappingPanel extends
		ElementPanel<DataServices> {

	private ComboHelper schemaCombo;
	private Text tablePrefixText;
	private Table dataServicesTables;

	public OutgoingDataServicesMappingPanel(SynchronizationPage page,
			Composite parent, DBSyncModel syncModel) {
		super(page, parent, syncModel);
	}

	@Override
	protected void createLeftFormItems(Composite form) {
	}

	@Override
	protected void createRightFormItems(Composite form) {
		schemaCombo = createCombo("schema", "Schema", form).second;
		schemaCombo.setEditable(false);
		schemaCombo.setItems(getSchemas());
		// With only one schema there is nothing to choose, so the combo is disabled and not
		// listened to.
		if (getSchemas().length == 1) {
			schemaCombo.setEnabled(false);
		} else {
			headerListener.startListening(schemaCombo);
		}

		tablePrefixText = createEditableTextField("tablePrefix",	"Table Prefix", form).second;
		headerListener.startListening(tablePrefixText);

		dataServicesTables = createTable(form, new String[] { "Table" });
	}

	@Override
	protected void fillItems(DataServices ds) {
		String schema = ds.getSchema();
		String tablePrefix = ds.getTablePrefix();
		schemaCombo.setText(schema);
		tablePrefixText.setText(tablePrefix);

		// Cleared first so rows from an earlier fill do not pile up.
		dataServicesTables.removeAll();

		// An empty or null prefix falls back to "WR_" for the listed names only; the prefix field
		// still shows the stored value. For example, an empty prefix and table T in an upper-case
		// style database give WR_T before schema qualification.
		tablePrefix = StringUtils.defaultIfEmpty(tablePrefix, "WR_");
		for (String table : DBConstants.DEFAULT_DATA_SERVICES_TABLES) {
			TableItem item = new TableItem(dataServicesTables, SWT.NONE);

			table = tablePrefix + table;
			table = dbType.isUpperCaseStyle() ? table.toUpperCase() : table.toLowerCase();
			table = DBSyncHelper.getQualifiedName(schema, table);
			item.setText(0, table);
		}
	}
	
	/**
	 * Refilling after the base update keeps the listed names in step with schema and prefix edits.
	 */
	@Override
	protected void updateHeaders(DataServices ds) {
		super.updateHeaders(ds);
		fillItems(ds);
	}	

	@Override
	protected String getLeftText(DataServices ds) {
		return null;
	}

	@Override
	protected Image getLeftImage(DataServices ds) {
		return null;
	}

	@Override
	protected ModelValidator.ValidationResult validate(DataServices ds) {
		return page.getModelValidator().validate(ds);
	}
}
