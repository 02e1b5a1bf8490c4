/*
 * Public-field holder for a whole SQL select statement and query, alongside each of its select,
 * FROM, WHERE, GROUP BY and HAVING clauses held separately, plus a multi-path flag.
 */
package com.cyderex.ide.derivation.internal.oqltypes;

import com.cyderex.ide.derivation.internal.sqldom.SQLFromClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLGroupByClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLHavingClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLQuery;
import com.cyderex.ide.derivation.internal.sqldom.SQLSelectClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLSelectStatement;
import com.cyderex.ide.derivation.internal.sqldom.SQLWhereClause;

public class Query_attr {

	/**
	 * The whole statement sits beside its clauses, and nothing here keeps them in step.
	 */
	public SQLSelectStatement selectCommand = null;
	public SQLQuery query = null;
	public SQLSelectClause select = null;
	public SQLFromClause	from = null;
	public SQLWhereClause where = null;
	public SQLGroupByClause groupBy = null;
	public SQLHavingClause having = null;
	public boolean multiPath = false;
	
}
