/*
 * Select clause element holding expressions as children in call order; distinct is stored as a
 * "true" or "false" attribute, replaced on each call.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLExpression;
import com.cyderex.ide.derivation.internal.sqldom.SQLSelectClause;

public class SQLSelectClauseImpl extends SQLDomElementImpl implements SQLSelectClause {

	public SQLSelectClauseImpl(SQLQueryDocImpl ownerQuery) {
		super(ownerQuery, "SelectClause");
	}

	public void add(SQLExpression expr) {
		super.add((SQLExpressionImpl)expr);
	}

	public void setDistinct(boolean dist) {
		addAttribute("distinct", String.valueOf(dist));
	}	
}
