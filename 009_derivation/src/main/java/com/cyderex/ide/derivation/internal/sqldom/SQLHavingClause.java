/*
 * Having-clause element made of logical operands and operators; add with another clause merges
 * that clause in.
 */
package com.cyderex.ide.derivation.internal.sqldom;

public interface SQLHavingClause extends SQLDomElement{
  
  static final String TAG = "HavingClause";

  public void add(SQLLogicalOperand sqlLogOp);

  public void add(SQLLogicalOperator sqlLogOp);

  public void add(SQLHavingClause havCl);
}
