/*
 * Where-clause element made of logical operands and operators, with add also taking another where
 * clause.
 */
package com.cyderex.ide.derivation.internal.sqldom;

public interface SQLWhereClause extends SQLDomElement{

  static final String TAG = "WhereClause";

  public void add(SQLLogicalOperand sqlLogOp);

  public void add(SQLLogicalOperator sqlLogOp);

  public void add(SQLWhereClause whereCl);
}
