/*
 * dom4j element for an expression: operands and operators are appended as children in call order,
 * and an alias becomes an attribute.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLExpression;
import com.cyderex.ide.derivation.internal.sqldom.SQLOperand;
import com.cyderex.ide.derivation.internal.sqldom.SQLOperator;

import org.apache.commons.lang.StringUtils;

public class SQLExpressionImpl extends SQLDomElementImpl implements 
  SQLExpression{
  
  public SQLExpressionImpl(SQLQueryDocImpl ownerQuery){
    super(ownerQuery, TAG);
  }
  
  /**
   * The cast requires an implementation from this package; other SQLOperand implementations throw
   * ClassCastException.
   */
  public void add(SQLOperand sqlOp){
    super.add((SQLDomElementImpl)sqlOp);
  }

  public void add(SQLOperator sqlOp){
    super.add((SQLDomElementImpl)sqlOp);
  }

  /**
   * Backticks are stripped, so "`total`" is stored as alias="total"; a null alias stays null and
   * dom4j then removes the attribute.
   */
  public void addAlias(String alias){
    alias = StringUtils.remove(alias, '`');
    addAttribute("alias", alias);
  }

}
