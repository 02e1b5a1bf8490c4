/*
 * Condition element that takes expressions, comparison operators, nested where or having clauses
 * and subselect statements as children.
 */
package com.cyderex.ide.derivation.internal.sqldom;

public interface SQLLogicalOperand extends SQLDomElement{

  static final String TAG = "LogicalOperand";

  public void add(SQLExpression expr);

  public void add(SQLComparisonOperator sqlCompOp);

  public void add(SQLWhereClause whereCl);

  public void add(SQLHavingClause havCl);  
  
  public void add(SQLSelectStatement selCom);
}
