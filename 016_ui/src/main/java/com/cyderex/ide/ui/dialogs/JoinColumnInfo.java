/*
 * Holds one attribute-to-column mapping together with a map of predefined columns and a validity
 * flag. Two mappings are equal when their attribute id and column match; the name, flag and map
 * are ignored. JOIN_COL_INFO_COMPARATOR orders mappings by attribute name without regard to case.
 * The copy constructor shares the same predefined-columns map with the source.
 */
package com.cyderex.ide.ui.dialogs;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class JoinColumnInfo {
	public static final Comparator<JoinColumnInfo> JOIN_COL_INFO_COMPARATOR = new Comparator<JoinColumnInfo>() {
		public int compare(JoinColumnInfo info1, JoinColumnInfo info2) {
			return info1.getAttributeName().compareToIgnoreCase(info2.getAttributeName());
		}
	};
	private String attributeId;
	private String attributeName;
	private String column;
	private boolean valid;
	private Map<String, String> predefinedColumns;

	public JoinColumnInfo(String attributeId, String attributeName, String column, Map<String, String> predefinedColumns, boolean valid) {
		this.attributeId = attributeId;
		this.attributeName = attributeName;
		this.column = column;
		this.valid = valid;
		this.predefinedColumns = predefinedColumns;
	}

	public JoinColumnInfo(JoinColumnInfo info) {
		this(info.attributeId, info.attributeName, info.column, info.predefinedColumns, info.valid);
	}

	public boolean isValid() {
		return valid;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof JoinColumnInfo))
			return false;
		JoinColumnInfo info = (JoinColumnInfo) obj;
		if (attributeId.equals(info.attributeId) && column.equals(info.column))
			return true;
		return false;
	}

	public int hashCode() {
		int result = attributeId == null ? 0 : attributeId.hashCode();
		return 31 * result + (column == null ? 0 : column.hashCode());
	}

	public void setColumns(Map<String, String> predefinedColumns) {
		this.predefinedColumns = predefinedColumns;
	}

	/**
	 * A null map is replaced by an empty HashMap that is kept, so later calls and callers see the
	 * same instance.
	 */
	public Map<String, String> getColumns() {
		if (predefinedColumns == null) {
			predefinedColumns = new HashMap<String, String>();
		}
		return predefinedColumns;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public String getAttributeId() {
		return attributeId;
	}

	public String getAttributeName() {
		return attributeName;
	}
}
