/*
 * Element for an aggregate operator, whose name is added as text by add.
 */
package com.cyderex.ide.derivation.internal.sqldom;

public interface SQLAggregateOperator extends SQLDomElement{

  static final String TAG = "AggregateOperator";

  public void add(String opType);
}
