/*
 * Static helpers that fill the database, schema, table and column combo items of a database
 * mapping. Each helper reads the element's stored attribute. It builds the choices from the domain
 * model or, once the database metadata is refreshed, from that metadata, and then sets enablement.
 * When the project is not editable the item is made non-editable last. Callers pass the chosen
 * database, schema and table along, so each later list narrows to the earlier choices.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.properties.items.DBElementPropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class DBMappingPropertyHelper {

	/**
	 * Private constructor; the class is used only through its static methods.
	 */
	private DBMappingPropertyHelper() {
        super();
    }

	public final static void refreshDatabaseItem(IMFElement model,
			String dbAttribute, ComboPropertyItem item,
			boolean isEditableProject) {
		// Does nothing for a null model. A non-null model must be an IWebMLElement, or the cast
		// fails.
		if (model != null) {

			List<IDatabase> dbs = ((IWebMLElement) model)
					.getWebProject().getDomainModel().getDatabaseList();
			int size = dbs.size();
			String[] values = new String[size + 1];
			String[] labels = new String[size + 1];
			// Index 0 of both arrays is a blank entry, so a project with two databases yields
			// three choices. Values are database ids and labels come from the label provider.
			values[0] = "";
			labels[0] = "";
			for (int i = 0; i < size; i++) {
				values[i + 1] = dbs.get(i).valueOf("@id");
				labels[i + 1] = WebMLElementLabelProvider.INSTANCE
						.getText(dbs.get(i));
			}
			item.setItems(values, labels, model.valueOf("@" + dbAttribute), "",
					"");
			if (!isEditableProject) {
				item.setEditable(false);
			}
		}
	}

	public final static void refreshSchemaItem(IMFElement model,
			String schemaAttribute, IDatabase db, ComboPropertyItem item,
			boolean isEditableProject) {
		// Unlike refreshDatabaseItem, this method has no null check, so model must not be null.
		String schema = model.valueOf("@" + schemaAttribute);
		String currentSchema = "";
		String[] schemas = DomainModelHelper.getSchemaNames(db);
		// A blank attribute on an element that is not a database falls back to the schema resolved
		// by getCurrentSchema, which becomes the item's fallback value.
		if (!(model instanceof IDatabase) && schema.equals("")) {
			currentSchema = DomainModelHelper.getCurrentSchema(model, "@"
					+ schemaAttribute);
		}
		// A non-empty derivationQuery marks a derived element.
		boolean isDerived = !model.valueOf("@derivationQuery").equals("");
		// Cases are tried in order. Without refreshed metadata, only the stored or current schema
		// is shown, disabled. A stored schema with no known schemas on a non-derived element gives
		// one blank entry, enabled. No known schemas otherwise gives an empty, disabled list. A
		// non-derived element with schemas gets a blank entry first, so [A, B] becomes ["", A, B],
		// enabled. A derived element with schemas gets them as they are, disabled.
		if (!DomainModelHelper.isDBRefreshed(db)) {
			item.setEnabled(false);
			schema = StringUtils.defaultIfEmpty(schema, currentSchema);
			if (StringUtils.isNotBlank(schema)) {
				item.setItems(new String[] { schema }, schema, null, null);
			}
		} else if (!schema.equals("") && ArrayUtils.isEmpty(schemas)
				&& !isDerived) {
			schemas = new String[] { "" };
			item.setItems(schemas, schema, currentSchema, "");
			item.setEnabled(true);
		} else if (ArrayUtils.isEmpty(schemas)) {
			item.setItems(ArrayUtils.EMPTY_STRING_ARRAY, schema, currentSchema,
					"");
			item.setEnabled(false);
		} else if (!isDerived && (schemas.length > 0 || !schema.equals(""))) {
			schemas = (String[]) ArrayUtils.add(schemas, 0, "");
			item.setItems(schemas, schema, currentSchema, "");
			item.setEnabled(true);
		} else {
			item.setItems(schemas, schema, currentSchema, "");
			item.setEnabled(false);
		}
		if (!isEditableProject) {
			item.setEditable(false);
		}
	}

	public final static void refreshTableItem(IMFElement model,
			String tableAttribute, IDatabase db, String schema,
			DBElementPropertyItem item, boolean isEditableProject) {
		String tableName = model.valueOf("@" + tableAttribute);
		// Lists a blank entry plus the names of tables whose schema attribute equals schema, or
		// every table when schema is empty. After sorting, the blank entry comes first because it
		// is the empty string.
		if (DomainModelHelper.isDBRefreshed(db)) {
			IDBMetaData dbMetaData = db.getDBMetaData();
			boolean filter = !schema.equals("");
			List<ITable> tables = dbMetaData.getTableList();
			int size = tables.size();
			List<String> names = new ArrayList<String>(size + 1);
			// editTables stays in metadata order while names is sorted, so the two lists are not
			// index-aligned.
			List<ITable> editTables = new ArrayList<ITable>(size);
			names.add("");
			for (ITable table : tables) {
				if (filter && !schema.equals(table.valueOf("@schema"))) {
					continue;
				}
				names.add(table.valueOf("@name"));
				editTables.add(table);
			}
			Collections.sort(names);
			// Only a blank stored name gets the resolved current table as its fallback value.
			if (StringUtils.isBlank(tableName)) {
				String currentTableName = DomainModelHelper.getCurrentTable(
						model, tableAttribute);
				item.setItems(names.toArray(ArrayUtils.EMPTY_STRING_ARRAY),
						tableName, currentTableName, "");
			} else {
				item.setItems(names.toArray(ArrayUtils.EMPTY_STRING_ARRAY),
						tableName, "", "");
			}
			item.setElements(editTables, tableName);
			// Derived elements keep the full list but are disabled.
			item.setEnabled(model.valueOf("@derivationQuery").equals(""));
		} else {
			// Without refreshed metadata the item shows only the stored or resolved table name,
			// disabled.
			if (StringUtils.isBlank(tableName)) {
				tableName = DomainModelHelper.getCurrentTable(model, tableAttribute);
			}
			item.setItems(new String[] { tableName }, tableName, "", "");
			item.setEnabled(false);
		}
		if (!isEditableProject) {
			item.setEditable(false);
		}
	}

	public final static void refreshColumnItem(IMFElement model,
			String columnAttribute, IDatabase db, String schema,
			String tableName, DBElementPropertyItem item,
			boolean isEditableProject) {
		// The column name always comes from getCurrentColumn, unlike the table case, which reads
		// the attribute first.
		String colName = DomainModelHelper.getCurrentColumn(model,
				columnAttribute);
		if (DomainModelHelper.isDBRefreshed(db)) {
			IDBMetaData dbMetaData = db.getDBMetaData();
			List<IColumn> cols = DomainModelHelper.getColumns(dbMetaData,
					schema, tableName);
			List<String> names = DomainModelHelper.getColumnNames(cols, true);
			Collections.sort(names);
			item.setItems(names.toArray(ArrayUtils.EMPTY_STRING_ARRAY), colName,
					"", "");
			item.setElements(cols, colName);
			// As with tables, a non-empty derivationQuery disables the item.
			item.setEnabled(model.valueOf("@derivationQuery").equals(""));
		} else {
			item.setItems(new String[] { colName }, colName, "", "");
			item.setEnabled(false);
		}
		if (!isEditableProject) {
			item.setEditable(false);
		}
	}
}
