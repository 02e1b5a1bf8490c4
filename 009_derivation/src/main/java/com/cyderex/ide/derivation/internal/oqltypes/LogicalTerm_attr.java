/*
 * Carries the same five fields as Condition_attr: WHERE and HAVING clauses, a FROM path, a GROUP
 * BY clause and a multi-path flag, all initially null or false.
 */
package com.cyderex.ide.derivation.internal.oqltypes;

import com.cyderex.ide.derivation.internal.sqldom.SQLFromClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLGroupByClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLHavingClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLWhereClause;

public class LogicalTerm_attr {

	public boolean multiPath = false;
	public SQLWhereClause where = null;
	public SQLHavingClause having = null;
	public SQLFromClause SQLPath = null;
	public SQLGroupByClause groupBy;
	
}
