/*
 * Select statement element assembled from its select, from, where, group-by and having clause
 * elements.
 */
package com.cyderex.ide.derivation.internal.sqldom;

public interface SQLSelectStatement extends SQLDomElement {

	static final String TAG = "SelectStatement";

	public void add(SQLWhereClause whereCl);

	public void add(SQLFromClause fromCl);

	public void add(SQLSelectClause selCl);

	public void add(SQLGroupByClause groupCl);

	public void add(SQLHavingClause havCl);
}
