/*
 * dom4j element for a logical connective: the int code is turned into the text AND or OR.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLLogicalOperator;

public class SQLLogicalOperatorImpl extends SQLDomElementImpl implements 
  SQLLogicalOperator {
  
  public SQLLogicalOperatorImpl(SQLQueryDocImpl ownerQuery){
    super(ownerQuery, TAG);
  }

  /**
   * For example, add(OR) appends the text OR; any other code passes null to addText.
   */
  public void add(int type){
    String logOp = null;
    switch (type){
      case AND:
        logOp = "AND";
        break;
      case OR:
        logOp = "OR";
        break;
      default:
        logOp = null;
        break;
    }
    addText(logOp);
  }
}
