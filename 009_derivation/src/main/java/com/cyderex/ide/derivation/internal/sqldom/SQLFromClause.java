/*
 * From-clause element listing tables, with lookup of a given table and a check for joined tables.
 */
package com.cyderex.ide.derivation.internal.sqldom;

import java.util.List;

public interface SQLFromClause extends SQLDomElement {

	static final String TAG = "FromClause";

	/**
	 * LEFT_JOIN and INNER_JOIN are the codes passed to setJoinType.
	 */
	static final int LEFT_JOIN = 1;

	static final int INNER_JOIN = 2;

	public void add(SQLTable table);

	public List<SQLTable> getTableList();

	public void setJoinType(int type);

	public SQLTable getTable(SQLTable table);

	public boolean containsJoins();
}
