/*
 * Element tagged "Operator" in the SQL query DOM; add appends the given operator string as text
 * content.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLOperator;

public class SQLOperatorImpl extends SQLDomElementImpl implements SQLOperator {
	
	public SQLOperatorImpl(SQLQueryDocImpl ownerQuery) {
		super(ownerQuery, "Operator");
	}
	
	public void add(String op) {
		addText(op);		
	}
}
