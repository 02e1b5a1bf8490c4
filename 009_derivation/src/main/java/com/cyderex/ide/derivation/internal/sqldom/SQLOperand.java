/*
 * Operand element wrapping a constant, variable, aggregate operator or nested expression as its
 * child.
 */
package com.cyderex.ide.derivation.internal.sqldom;

public interface SQLOperand extends SQLDomElement {

	static final String TAG = "Operand";

	public void add(SQLConstant cnst);

	public void add(SQLVariable var);

	public void add(SQLAggregateOperator aggrOp);

	public void add(SQLExpression expr);
}
