/*
 * Public-field holder for a nested SELECT statement with its select, FROM and WHERE clauses, plus
 * a negation flag.
 */
package com.cyderex.ide.derivation.internal.oqltypes;

import com.cyderex.ide.derivation.internal.sqldom.SQLFromClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLSelectClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLSelectStatement;
import com.cyderex.ide.derivation.internal.sqldom.SQLWhereClause;

public class Member_attr {

	public boolean not;
	public SQLSelectStatement nestedSelectCommand = null;
	public SQLSelectClause select = null;
	public SQLFromClause from = null;
	public SQLWhereClause where;

	{
		// Runs before any constructor body, so not is false on every new instance.
		not = false;
	}
	
}
