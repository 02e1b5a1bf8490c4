/*
 * Edits where a job store's tables go. The right form offers a schema choice and an editable table
 * prefix, and lists the table names that those two values produce. The left form and the left
 * header text and image stay empty. Each header update calls fillItems again, so the list is
 * rebuilt from the element's current schema and prefix.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.commons.db.DBConstants;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;
import com.cyderex.ide.ui.dbsync.ModelValidator;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.JobStore;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class OutgoingJobStoreMappingPanel extends ElementPanel<JobStore> {

	private ComboHelper schemaCombo;

	private Text tablePrefixText;

	private Table jobStoreTables;

	public OutgoingJobStoreMappingPanel(SynchronizationPage page,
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
		// With one schema there is nothing to choose, so the combo is disabled and not listened
		// to; otherwise headerListener tracks its changes.
		if (getSchemas().length == 1) {
			schemaCombo.setEnabled(false);
		} else {
			headerListener.startListening(schemaCombo); 
		}
		tablePrefixText = createEditableTextField("tablePrefix",
				"Table Prefix", form).second;
        // The prefix is always listened to, whatever the schema count.
        headerListener.startListening(tablePrefixText); 
		jobStoreTables = createTable(form, new String[] { "Table" });
	}

	@Override
	protected void fillItems(JobStore js) {
		String schema = js.getSchema();
		String tablePrefix = js.getTablePrefix();
		schemaCombo.setText(schema);
		// The fields show the raw stored values; the default prefix below only affects the listed
		// names.
		tablePrefixText.setText(tablePrefix);
		jobStoreTables.removeAll();
		// A null or empty prefix falls back to "QRTZ_" for the listed names.
		tablePrefix = StringUtils.defaultIfEmpty(tablePrefix, "QRTZ_");
		for (String table : DBConstants.DEFAULT_JOB_TABLES) {
			// Names that also appear in DEPRECATED_JOB_TABLES are left out of the list.
			if (ArrayUtils.contains(DBConstants.DEPRECATED_JOB_TABLES, table)) {
				continue;
			}
			TableItem item = new TableItem(jobStoreTables, SWT.NONE);
			// Prefix first, then case, then schema. With prefix "qrtz_" and an upper-case
			// database, an entry T becomes "QRTZ_T" before getQualifiedName adds the schema.
			table = tablePrefix + table;
			table = dbType.isUpperCaseStyle() ? table.toUpperCase() : table
					.toLowerCase();
			table = DBSyncHelper.getQualifiedName(schema, table);
			item.setText(0, table);
		}
	}

	@Override
	protected void updateHeaders(JobStore element) {
		super.updateHeaders(element);
		// Refilling after the base update keeps the table list in step with the schema and prefix.
		fillItems(element);
	}

	@Override
	protected String getLeftText(JobStore element) {
		return null;
	}

	@Override
	protected Image getLeftImage(JobStore element) {
		return null;
	}

	@Override
	protected ModelValidator.ValidationResult validate(JobStore element) {
		return page.getModelValidator().validate(element);
	}

}
