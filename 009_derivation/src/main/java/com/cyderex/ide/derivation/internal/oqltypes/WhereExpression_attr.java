/*
 * Unlike Condition_attr, keeps WHERE and HAVING as logical operands rather than clause objects,
 * alongside a FROM path, GROUP BY clause and multi-path flag.
 */
package com.cyderex.ide.derivation.internal.oqltypes;

import com.cyderex.ide.derivation.internal.sqldom.SQLFromClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLGroupByClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLLogicalOperand;

public class WhereExpression_attr {

	public boolean multiPath = false;
	public SQLLogicalOperand where = null;
	public SQLLogicalOperand having = null;
	public SQLFromClause SQLPath = null;
	public SQLGroupByClause groupBy = null;
	
}
