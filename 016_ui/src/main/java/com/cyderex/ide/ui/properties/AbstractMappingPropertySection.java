/*
 * Static helpers that fill the schema, table and column combo items of a mapping section from a
 * database's metadata. Each helper reads the model's current value and then takes one of two
 * paths. If the database has been refreshed (checked with DomainModelHelper.isDBRefreshed), it
 * offers the metadata choices. Otherwise it shows only the current or inherited value and disables
 * the item. All three finish by making the item non-editable when the project is not editable.
 * Callers typically chain them: the chosen schema filters the tables, and the schema and table
 * select the columns.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.properties.items.DBElementPropertyItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractMappingPropertySection extends AbstractWebMLPropertySection{
	/**
	 * The xpath selects the model attribute that holds the explicit schema. An empty result means
	 * the schema is inherited, and the inherited value becomes currentSchema.
	 */
	public static final void refreshSchemaItem(IMFElement model, IDatabase db, String xpath, ComboPropertyItem item, boolean isEditableProject){
		// With no model the item is cleared and disabled, and nothing below runs.
		if(model == null){
			item.setItems(ArrayUtils.EMPTY_STRING_ARRAY, "", "", "");
			item.setEnabled(false);
			return;
		}
		
		String schema = model.valueOf(xpath);
		String currentSchema = "";
		
		String[] schemas = DomainModelHelper.getSchemaNames(db);
		
		// An inherited schema is resolved only when no explicit one is set and the model is not
		// itself a database. A web project takes the schema of the database whose id is stored in
		// @db:jobDatabase. Any other element asks DomainModelHelper.
		if(!(model instanceof IDatabase) && schema.equals("")){
			if(model instanceof IWebProject){
				IDatabase jobDb = (IDatabase) model.getElementById(model.valueOf("@db:jobDatabase"));
				if(jobDb != null){
					currentSchema = jobDb.valueOf("@schema");
				}
			}else{
				currentSchema = DomainModelHelper.getCurrentSchema(model, xpath);
			}
		}
		
		// An element with a non-empty @derivationQuery is derived, and its schema list stays
		// disabled when the database is refreshed.
		boolean isDerived = !model.valueOf("@derivationQuery").equals("");
		
		// Without refreshed metadata the item shows only the explicit schema, or the inherited one
		// when none is set. If both are blank, setItems is not called here.
		if(!DomainModelHelper.isDBRefreshed(db)){
			item.setEnabled(false);
			schema = StringUtils.defaultIfEmpty(schema, currentSchema);
			if (!StringUtils.isBlank(schema)){
				item.setItems(new String[]{schema}, schema, null, null);
			}
		}else{
			// An explicit schema with no known schemas gets a single empty choice so that the
			// value can still be cleared.
			if(!schema.equals("") && ArrayUtils.isEmpty(schemas) && !isDerived){
				schemas = new String[]{""};
				item.setItems(schemas, schema, currentSchema, "");
				item.setEnabled(true);
			}else if(ArrayUtils.isEmpty(schemas)){
				item.setItems(ArrayUtils.EMPTY_STRING_ARRAY, schema, currentSchema, "");
				item.setEnabled(false);
			}else if(!isDerived && (schemas.length > 0 || !schema.equals(""))){
				schemas = (String[]) ArrayUtils.add(schemas, 0, "");
				
				item.setItems(schemas, schema, currentSchema, "");
				item.setEnabled(true);
			}else{
				item.setItems(schemas, schema, currentSchema, "");
				item.setEnabled(false);
			}
		}
		if(!isEditableProject){
			item.setEditable(false);
		}
	}
	
	public static final void refreshTableItem(IMFElement model, String schema, IDatabase db, DBElementPropertyItem item, boolean isEditableProject){
		if(model == null){
			item.setItems(ArrayUtils.EMPTY_STRING_ARRAY, "", "", "");
			item.setEnabled(false);
			return;
		}
		
		String tableName = model.valueOf("@db:table");
		if(DomainModelHelper.isDBRefreshed(db)){
			IDBMetaData dbMetaData = db.getDBMetaData();
			boolean filter = !schema.equals("");
			List<ITable> tables = dbMetaData.getTableList();
		
			int size = tables.size();
		
			List<String> names = new ArrayList<String>(size+1);
			List<ITable> editTables = new ArrayList<ITable>(size);
			// The empty entry lets the table be unset. Because "" sorts before every other string,
			// it stays first after the sort below.
			names.add("");
			
			for(ITable table : tables){
				if(!filter || schema.equals(table.valueOf("@schema"))){
					names.add(table.valueOf("@name"));
					// editTables keeps the metadata order and holds only the filtered tables,
					// while names is sorted separately.
					editTables.add(table);
				}
			}
		
			Collections.sort(names);
		
			// When no table is set explicitly, the inherited table from
			// DomainModelHelper.getCurrentTable is passed as the third argument.
			if(StringUtils.isBlank(tableName)){
				String currentTableName = DomainModelHelper.getCurrentTable(model);
				item.setItems(names.toArray(ArrayUtils.EMPTY_STRING_ARRAY), tableName, currentTableName, "");
			}else{
				item.setItems(names.toArray(ArrayUtils.EMPTY_STRING_ARRAY), tableName, "", "");
			}
			
			item.setElements(editTables, tableName);
			// The item is enabled only for elements without a derivation query.
			item.setEnabled(model.valueOf("@derivationQuery").equals(""));
		}else{
			// Without metadata the inherited table stands in for a blank @db:table, shown as the
			// only, disabled choice.
			if(StringUtils.isBlank(tableName)){
				tableName = DomainModelHelper.getCurrentTable(model);
			}
			
			item.setItems(new String[]{tableName}, tableName, "", "");
			item.setEnabled(false);
		}
		if(!isEditableProject){
			item.setEditable(false);
		}
	}
	
	/**
	 * Unlike the schema and table helpers, this one has no null-model guard, so the model must be
	 * non-null. The column comes from DomainModelHelper.getCurrentColumn on the db:column
	 * attribute.
	 */
	public static final void refreshColumnItem(IMFElement model, String tableName, String schema, IDatabase db, DBElementPropertyItem item, boolean isEditableProject){
		String colName = DomainModelHelper.getCurrentColumn(model, "db:column");
					
		if(DomainModelHelper.isDBRefreshed(db)){
			IDBMetaData dbMetaData = db.getDBMetaData();
			// Columns are looked up by both schema and table name, then their names are sorted for
			// display. The unsorted column list is handed to setElements.
			List<IColumn> cols = DomainModelHelper.getColumns(dbMetaData, schema, tableName);
			List<String> names = DomainModelHelper.getColumnNames(cols, true);
		
			Collections.sort(names);
			
			item.setItems(names.toArray(ArrayUtils.EMPTY_STRING_ARRAY), colName, "", "");
			item.setElements(cols, colName);
			item.setEnabled(model.valueOf("@derivationQuery").equals(""));
		}else{
			item.setItems(new String[]{colName}, colName, "", "");
			item.setEnabled(false);
		}
		if(!isEditableProject){
			item.setEditable(false);
		}
	}
}
