/*
 * Where clause element holding logical operators and operands as children in the order they are
 * added; another where clause can be merged in by copying its children.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLDomElement;
import com.cyderex.ide.derivation.internal.sqldom.SQLLogicalOperand;
import com.cyderex.ide.derivation.internal.sqldom.SQLLogicalOperator;
import com.cyderex.ide.derivation.internal.sqldom.SQLWhereClause;

public class SQLWhereClauseImpl extends SQLDomElementImpl implements SQLWhereClause {
	

	public SQLWhereClauseImpl(SQLQueryDocImpl ownerQuery) {
		super(ownerQuery, "WhereClause");
	}

	public void add(SQLLogicalOperator sqlLogOp) {
		super.add((SQLLogicalOperatorImpl) sqlLogOp);
	}
	
	public void add(SQLLogicalOperand sqlLogOp) {
		super.add((SQLLogicalOperandImpl) sqlLogOp);
	}
	
	public void add(SQLWhereClause whereCl) {
		// Each direct child element is cloned before it is appended, so the other clause keeps its
		// own children.
		for(SQLDomElement child : whereCl.selectElements("*")) {
			super.add((SQLDomElementImpl) child.clone());
		}
	}

	
}
