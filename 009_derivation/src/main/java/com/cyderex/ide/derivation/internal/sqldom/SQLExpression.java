/*
 * Expression element built from operands and operators appended in order, with an optional alias.
 */
package com.cyderex.ide.derivation.internal.sqldom;

public interface SQLExpression extends SQLDomElement{

  static final String TAG = "Expression";

  public void add(SQLOperand sqlOp);

  public void add(SQLOperator sqlOp);

  public void addAlias(String alias);
}
