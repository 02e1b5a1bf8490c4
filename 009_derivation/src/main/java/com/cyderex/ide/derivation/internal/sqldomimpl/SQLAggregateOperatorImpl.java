/*
 * dom4j element for an aggregate operator, named by SQLAggregateOperator.TAG and owned by the
 * query document that created it.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLAggregateOperator;

public class SQLAggregateOperatorImpl extends SQLDomElementImpl implements SQLAggregateOperator{
  
  public SQLAggregateOperatorImpl(SQLQueryDocImpl ownerQuery){
    super(ownerQuery, SQLAggregateOperator.TAG); 
  }

  
  
  /**
   * Appends the name as a text node; repeated calls add further text rather than replacing it.
   */
  public void add(String opType){
    addText(opType);
  }

}
