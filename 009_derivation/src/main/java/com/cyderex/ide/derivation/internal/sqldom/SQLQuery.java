/*
 * Top query element that holds select statements.
 */
package com.cyderex.ide.derivation.internal.sqldom;

public interface SQLQuery extends SQLDomElement {

	static final String TAG = "Query";

	public void add(SQLSelectStatement selCom);
}
