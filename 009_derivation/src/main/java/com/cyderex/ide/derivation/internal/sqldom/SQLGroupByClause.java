/*
 * Group-by element holding variables, with access to the held list and a membership check.
 */
package com.cyderex.ide.derivation.internal.sqldom;

import java.util.List;

public interface SQLGroupByClause extends SQLDomElement {

	static final String TAG = "GroupByClause";

	public void add(SQLVariable var);

	public List<SQLVariable> getVariableList();

	public boolean hasVariable(SQLVariable var);
}
