/*
 * Table element of the SQL DOM: name, join target, join type, self flag and alias are stored as
 * DOM attributes and join columns as children. A separate list of SQL aliases is kept in a field
 * outside the DOM.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLDomElement;
import com.cyderex.ide.derivation.internal.sqldom.SQLFromClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLJoinColumn;
import com.cyderex.ide.derivation.internal.sqldom.SQLTable;

import java.util.ArrayList;
import java.util.List;

public class SQLTableImpl extends SQLDomElementImpl implements SQLTable {
	
	/**
	 * Not part of the DOM, so clone hands it over explicitly.
	 */
	private List SQLAliases = new ArrayList();
	
	public SQLTableImpl(SQLQueryDocImpl ownerQuery) {
		super(ownerQuery, "Table");
	}

	/** Tables match on name and join, and only if both or neither are self joins.
	 * 
	 */
	public boolean equals(SQLTable otherTab) {
		// Overloads rather than overrides Object.equals, so it is chosen only when the argument's
		// static type is SQLTable; an absent @self reads as an empty string and counts as not
		// self.
		if( valueOf("@name").equals(otherTab.valueOf("@name")) && 
			valueOf("@join").equals(otherTab.valueOf("@join")) ) {
			boolean self = valueOf("@self").equals("true") ? true : false;
			boolean otherSelf = otherTab.valueOf("@self").equals("true") ? true : false;
			
			if(!self && !otherSelf)
				return true;
			else  if(self && otherSelf)
				return true;
			else 
				return false;
		} else {
			return false;
		}
		
	}
	
	public void setJoin(String tableToJoin) {
		addAttribute("join", tableToJoin);
	}
	
	public void setName(String name) {
		addAttribute("name", name);
	}
	
	public void addSQLAlias(String alias){
		SQLAliases.add(alias);
	}
	
	public void addSQLAliases(List aliases){
		SQLAliases.addAll(aliases);
	}
	
	public List getSQLAliases() {
		return SQLAliases;
	}

	public void addAliasAttribute(String al) {
		addAttribute("alias",al);		
		
	}

	public void addJoinColumn(SQLJoinColumn joinColumn) {
		super.add((SQLJoinColumnImpl) joinColumn);
	}

	// 1 = left join, 2 = inner join, 0 = no join
	public int getJoinType() {
		// A missing attribute reads as an empty string, so this yields 0.
		String joinType = this.valueOf("@joinType");
		if(joinType.equals("left"))
			return SQLFromClause.LEFT_JOIN;
		else  if(joinType.equals("inner"))
			return SQLFromClause.INNER_JOIN;
		else 
			return 0;
	}
	
	/**
	 * Any value other than LEFT_JOIN or INNER_JOIN leaves the existing joinType attribute unchanged.
	 */
	public void setJoinType(int i) {
		if(i==SQLFromClause.LEFT_JOIN)
			addAttribute("joinType","left");
		else  if(i==SQLFromClause.INNER_JOIN)
			addAttribute("joinType","inner");
	}

	public void setSelf(boolean self) {
		// In dom4j a null value removes the attribute, so false leaves @self absent rather than
		// set to "false".
		if(self) 
			addAttribute("self","true");
		else
			addAttribute("self",null);
		
	}

	public SQLDomElement clone() {
		SQLTable cloned = (SQLTable) super.clone();
		cloned.addSQLAliases(SQLAliases);
		return cloned;
	}
}
