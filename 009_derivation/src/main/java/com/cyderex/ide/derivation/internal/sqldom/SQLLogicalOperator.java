/*
 * Element for the AND or OR that joins logical operands, chosen by the int code.
 */
package com.cyderex.ide.derivation.internal.sqldom;

public interface SQLLogicalOperator extends SQLDomElement{

  static final String TAG = "LogicalOperator";

  static final int AND = 0;

  static final int OR = 1;
  
  public void add(int type);
}
