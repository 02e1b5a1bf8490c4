package com.cyderex.model.query.webold.domain;

import com.cyderex.model.Constants;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * The metadata read from a database (temp:DBMetaData of a db:Database): its schemas, tables,
 * views and sequences. Table, view and sequence names are qualified by their schema
 * ("schema.name").
 */
public class DatabaseInfo {

	/** The columns of one table or view. */
	public static class TableInfo {
		private final Element table;
		private final Map<String, Element> columns;

		TableInfo(Element table) {
			this.table = table;
			Map<String, Element> map = Maps.newLinkedHashMap();
			for (Iterator<?> it = table.elementIterator(QName.get("Column", Constants.TEMP_NS)); it.hasNext();) {
				Element column = (Element) it.next();
				map.put(column.attributeValue("name"), column);
			}
			this.columns = ImmutableMap.copyOf(map);
		}

		public String getName() {
			return table.attributeValue("name");
		}

		public Set<String> getColumnNames() {
			return columns.keySet();
		}

		/** The temp:Column element of that name, or null. */
		public Element getColumn(String name) {
			return columns.get(name);
		}

		/** The columns whose values the database generates (autoIncrement="true"). */
		public Set<String> getAutoIncrementColumnNames() {
			ImmutableSet.Builder<String> result = ImmutableSet.builder();
			for (Map.Entry<String, Element> column : columns.entrySet()) {
				if ("true".equals(column.getValue().attributeValue("autoIncrement"))) {
					result.add(column.getKey());
				}
			}
			return result.build();
		}

		public Element getElement() {
			return table;
		}
	}

	private final boolean partial;
	private final Set<String> schemaNames;
	private final Map<String, TableInfo> tables;
	private final Set<String> viewNames;
	private final Set<String> sequenceNames;

	public DatabaseInfo(Element metaData) {
		this.partial = "true".equals(metaData.attributeValue("partialRefresh"));
		ImmutableSet.Builder<String> schemas = ImmutableSet.builder();
		ImmutableSet.Builder<String> views = ImmutableSet.builder();
		ImmutableSet.Builder<String> sequences = ImmutableSet.builder();
		Map<String, TableInfo> tableMap = Maps.newLinkedHashMap();
		for (Iterator<?> it = metaData.elementIterator(QName.get("Schema", Constants.TEMP_NS)); it.hasNext();) {
			Element schema = (Element) it.next();
			String schemaName = schema.attributeValue("name", "");
			schemas.add(schemaName);
			for (Iterator<?> t = schema.elementIterator(QName.get("Table", Constants.TEMP_NS)); t.hasNext();) {
				Element table = (Element) t.next();
				String name = schemaName + "." + table.attributeValue("name");
				tableMap.put(name, new TableInfo(table));
				if ("true".equals(table.attributeValue("view")) || "VIEW".equalsIgnoreCase(table.attributeValue("type"))) {
					views.add(name);
				}
			}
			for (Iterator<?> s = schema.elementIterator(QName.get("Sequence", Constants.TEMP_NS)); s.hasNext();) {
				sequences.add(schemaName + "." + ((Element) s.next()).attributeValue("name"));
			}
		}
		this.schemaNames = schemas.build();
		this.tables = ImmutableMap.copyOf(tableMap);
		this.viewNames = views.build();
		this.sequenceNames = sequences.build();
	}

	/** True when the metadata were read for part of the database only. */
	public boolean isPartial() {
		return partial;
	}

	public Set<String> getSchemaNames() {
		return schemaNames;
	}

	/** The qualified names of the tables and views. */
	public Set<String> getTableNames() {
		return tables.keySet();
	}

	public Set<String> getViewNames() {
		return viewNames;
	}

	public Set<String> getSequenceNames() {
		return sequenceNames;
	}

	/** The table or view of that qualified name, or null. */
	public TableInfo getTable(String qualifiedName) {
		return tables.get(qualifiedName);
	}
}
