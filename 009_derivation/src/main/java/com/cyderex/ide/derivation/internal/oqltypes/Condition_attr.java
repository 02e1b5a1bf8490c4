/*
 * Public-field holder that keeps separate WHERE and HAVING clauses with a FROM path, GROUP BY
 * clause and multi-path flag; every field starts null or false.
 */
package com.cyderex.ide.derivation.internal.oqltypes;

import com.cyderex.ide.derivation.internal.sqldom.SQLFromClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLGroupByClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLHavingClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLWhereClause;

public class Condition_attr {

	public boolean multiPath = false;
	public SQLWhereClause where = null;
	public SQLHavingClause having = null;
	public SQLFromClause SQLPath = null;
	public SQLGroupByClause groupBy;
	
}
