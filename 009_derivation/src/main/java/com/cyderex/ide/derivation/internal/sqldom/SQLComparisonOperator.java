/*
 * Element for a comparison operator, holding its text and an optional negation flag.
 */
package com.cyderex.ide.derivation.internal.sqldom;

public interface SQLComparisonOperator extends SQLDomElement{

  static final String TAG = "ComparisonOperator";

  public void add(String compOp);
  
  public void setNegate(boolean negate);
}
