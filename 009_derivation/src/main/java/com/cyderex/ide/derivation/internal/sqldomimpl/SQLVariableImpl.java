/*
 * Variable element naming a table column, kept as @table and @column attributes alongside optional
 * @blobColumn and @attId. targetType is a plain field. Equality and hashing use only table and
 * column.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLDomElement;
import com.cyderex.ide.derivation.internal.sqldom.SQLTable;
import com.cyderex.ide.derivation.internal.sqldom.SQLVariable;

public class SQLVariableImpl extends SQLDomElementImpl implements SQLVariable {
		
	/**
	 * Held outside the DOM, so clone copies it over by hand.
	 */
	private int targetType = 0;
	
	public SQLVariableImpl(SQLQueryDocImpl ownerQuery) {
		super(ownerQuery, "Variable");
	}
	
	public void set(String table, String column) {
		addAttribute("table", table);
		addAttribute("column", column);
	}
	
	public String getColumn() {
		return valueOf("@column");
	}
	
	public String getTable() {
		return valueOf("@table");
	}

	public boolean equals(SQLTable otherVar) {
		if( valueOf("@table").equals(otherVar.valueOf("@table")) && 
			valueOf("@column").equals(otherVar.valueOf("@column")) ) {
			return true;
		} else {
			return false;
		}
		
	}

	public boolean equals(Object other) {
		if( !(other instanceof SQLVariable) ) {
			return false;
		}
		SQLVariable otherVar = (SQLVariable) other;
		return valueOf("@table").equals(otherVar.getTable()) && 
			valueOf("@column").equals(otherVar.getColumn());
	}

	/**
	 * Consistent with equals(Object): variables with the same table and column give the same hash;
	 * for example, both empty give 0.
	 */
	public int hashCode() {
		return valueOf("@table").hashCode() * 31 + valueOf("@column").hashCode();
	}

	public void setColumn(String column) {
		addAttribute("column", column);
	}

	public void setBlobColumn(String column) {
		addAttribute("blobColumn", column);
		
	}

	public String getBlobColumn() {
		return valueOf("@blobColumn");
	}

	public void setTable(String table) {
		addAttribute("table",table);	}
	public int getTargetType() {
		return targetType;
	}

	public void setTargetType(int targTyp) {
		this.targetType = targTyp;
	}
	public SQLDomElement clone() {
		SQLVariable cloned = (SQLVariable) super.clone();
		cloned.setTargetType(targetType);
		return cloned;
	}
	
	public void setAttributeId(String attId) {
		addAttribute("attId",attId);
		
	}
	
}
