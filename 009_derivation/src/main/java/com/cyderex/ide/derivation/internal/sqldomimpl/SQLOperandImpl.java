/*
 * dom4j element for an operand: each add appends its argument as a child element after casting it
 * to the matching implementation class.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLAggregateOperator;
import com.cyderex.ide.derivation.internal.sqldom.SQLConstant;
import com.cyderex.ide.derivation.internal.sqldom.SQLExpression;
import com.cyderex.ide.derivation.internal.sqldom.SQLOperand;
import com.cyderex.ide.derivation.internal.sqldom.SQLVariable;

public class SQLOperandImpl extends SQLDomElementImpl implements SQLOperand {
  
  public SQLOperandImpl(SQLQueryDocImpl ownerQuery){
    super(ownerQuery, TAG);
  }
  
  /**
   * Each overload casts to the concrete class, such as SQLConstantImpl here, so only elements
   * built by this package's classes can be added.
   */
  public void add(SQLConstant cnst){
    super.add((SQLConstantImpl)cnst);
  }

  public void add(SQLVariable var){
    super.add((SQLVariableImpl)var);
  }

  public void add(SQLAggregateOperator aggrOp){
    super.add((SQLAggregateOperatorImpl)aggrOp);
  }

  public void add(SQLExpression expr){
    super.add((SQLExpressionImpl)expr);
  }
}
