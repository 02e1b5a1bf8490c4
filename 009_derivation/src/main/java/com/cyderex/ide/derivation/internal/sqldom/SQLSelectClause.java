/*
 * Select-list element of expressions, with a flag for distinct selection.
 */
package com.cyderex.ide.derivation.internal.sqldom;

public interface SQLSelectClause extends SQLDomElement {

	static final String TAG = "SelectClause";

	public void add(SQLExpression expr);

	public void setDistinct(boolean distinct);
}
