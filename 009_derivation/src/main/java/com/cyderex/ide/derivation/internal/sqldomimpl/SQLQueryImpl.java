/*
 * Root Query element of the SQL DOM, holding select statements appended in call order; add casts
 * its argument to SQLSelectStatementImpl.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLQuery;
import com.cyderex.ide.derivation.internal.sqldom.SQLSelectStatement;

public class SQLQueryImpl extends SQLDomElementImpl implements SQLQuery {
	
	public SQLQueryImpl(SQLQueryDocImpl ownerQuery) {
		super(ownerQuery, "Query");
	}
	
	public void add(SQLSelectStatement selStat) {
		super.add((SQLSelectStatementImpl)selStat );		
	}

}
