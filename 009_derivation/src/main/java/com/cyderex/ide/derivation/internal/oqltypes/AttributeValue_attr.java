/*
 * Public-field holder for an SQL expression with its FROM path, GROUP BY clause and multi-path
 * flag; defaults are null and false.
 */
package com.cyderex.ide.derivation.internal.oqltypes;

import com.cyderex.ide.derivation.internal.sqldom.SQLExpression;
import com.cyderex.ide.derivation.internal.sqldom.SQLFromClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLGroupByClause;

public class AttributeValue_attr {

	public SQLExpression SQLTranslation = null;
	public SQLFromClause SQLPath = null;
	public SQLGroupByClause groupBy;
	public boolean multiPath;

}
