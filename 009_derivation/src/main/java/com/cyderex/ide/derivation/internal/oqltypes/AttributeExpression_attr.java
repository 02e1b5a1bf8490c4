/*
 * Public-field holder pairing an SQL operand with its FROM path, GROUP BY clause and multi-path
 * flag, plus an integer context.
 */
package com.cyderex.ide.derivation.internal.oqltypes;

import com.cyderex.ide.derivation.internal.sqldom.SQLFromClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLGroupByClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLOperand;

public class AttributeExpression_attr {

	public final static int AV = 1;
	public final static int WE = 2;
	
	public SQLOperand SQLTranslation = null;
	public SQLFromClause SQLPath = null;
	public int context;
	public SQLGroupByClause groupBy;
	public boolean multiPath;

	/**
	 * The only constructor, so context must always be given; the other fields start null or false.
	 */
	public AttributeExpression_attr(int context) {
		this.context = context;
	}
	
}
