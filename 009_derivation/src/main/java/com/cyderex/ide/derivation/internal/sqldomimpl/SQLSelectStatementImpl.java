/*
 * Select statement element whose clauses are appended as children, each overload casting to the
 * matching implementation class. Children keep the order of the add calls, so the caller decides
 * the clause order. The alias rewrite in the document reaches this statement's select clause only
 * when the statement sits directly under the Query root.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLFromClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLGroupByClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLHavingClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLSelectClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLSelectStatement;
import com.cyderex.ide.derivation.internal.sqldom.SQLWhereClause;

public class SQLSelectStatementImpl extends SQLDomElementImpl implements SQLSelectStatement {

	public SQLSelectStatementImpl(SQLQueryDocImpl ownerQuery) {
		super(ownerQuery, "SelectStatement");
	}

	public void add(SQLWhereClause wh) {
		super.add((SQLWhereClauseImpl) wh);
	}

	public void add(SQLFromClause from) {
		super.add((SQLFromClauseImpl) from);
	}

	public void add(SQLSelectClause sel) {
		super.add((SQLSelectClauseImpl) sel);
	}

	public void add(SQLGroupByClause grpBy) {
		super.add((SQLGroupByClauseImpl) grpBy);
	}

	public void add(SQLHavingClause hav) {
		super.add((SQLHavingClauseImpl) hav);
	}	

}
