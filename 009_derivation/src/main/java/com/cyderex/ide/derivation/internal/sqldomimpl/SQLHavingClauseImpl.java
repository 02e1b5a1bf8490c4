/*
 * dom4j element for a HAVING clause: logical operands and operators are appended in order, and
 * another clause can be merged into this one by copying its children.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLDomElement;
import com.cyderex.ide.derivation.internal.sqldom.SQLHavingClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLLogicalOperand;
import com.cyderex.ide.derivation.internal.sqldom.SQLLogicalOperator;

public class SQLHavingClauseImpl extends SQLDomElementImpl implements
    SQLHavingClause {

  public SQLHavingClauseImpl(SQLQueryDocImpl ownerQuery) {
    super(ownerQuery, TAG);
  }

  public void add(SQLLogicalOperand sqlLogOp) {
    super.add((SQLDomElementImpl) sqlLogOp);
  }

  public void add(SQLLogicalOperator sqlLogOp) {
    super.add((SQLDomElementImpl) sqlLogOp);
  }

  /**
   * Appends a clone of each direct child element of havCl, because a dom4j node can belong to only
   * one parent; havCl itself is neither changed nor attached, and an empty clause adds nothing.
   */
  public void add(SQLHavingClause havCl) {
    for (SQLDomElement child : havCl.selectElements("*")) {
      super.add((SQLDomElementImpl) child.clone());
    }
  }
}
