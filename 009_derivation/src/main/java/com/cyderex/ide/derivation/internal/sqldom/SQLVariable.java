/*
 * Column reference element: table and column names, plus an optional blob column, target type and
 * attribute id.
 */
package com.cyderex.ide.derivation.internal.sqldom;

public interface SQLVariable extends SQLDomElement {

	static final String TAG = "Variable";

	public void set(String table, String column);

	public String getTable();

	public String getColumn();

	public void setBlobColumn(String blobColumn);

	public String getBlobColumn();

	/**
	 * Takes a SQLTable, not a SQLVariable, as its argument.
	 */
	public boolean equals(SQLTable var);

	public void setTable(String table);

	public void setColumn(String column);

	public int getTargetType();

	public void setTargetType(int targetType);

	public void setAttributeId(String attributeId);
}
