/*
 * dom4j element for one condition term; it attaches expressions, comparison operators and
 * subselects directly, and marks nested where or having clauses as bracketed before attaching
 * them.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLComparisonOperator;
import com.cyderex.ide.derivation.internal.sqldom.SQLExpression;
import com.cyderex.ide.derivation.internal.sqldom.SQLHavingClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLLogicalOperand;
import com.cyderex.ide.derivation.internal.sqldom.SQLSelectStatement;
import com.cyderex.ide.derivation.internal.sqldom.SQLWhereClause;

public class SQLLogicalOperandImpl extends SQLDomElementImpl implements 
  SQLLogicalOperand {
  
  public SQLLogicalOperandImpl(SQLQueryDocImpl ownerQuery){
    super(ownerQuery, TAG);
  }
  
  public void add(SQLExpression expr){
    super.add((SQLDomElementImpl)expr);
  }

  public void add(SQLComparisonOperator sqlCompOp){
    super.add((SQLDomElementImpl)sqlCompOp);
  }

  /**
   * Changes the passed clause itself by setting bracketed="true", then attaches it without
   * copying, so it must not already have a parent.
   */
  public void add(SQLWhereClause whereCl){
    ((SQLWhereClauseImpl)whereCl).addAttribute("bracketed", "true");
    super.add((SQLWhereClauseImpl)whereCl);
  }  

  public void add(SQLHavingClause havCl){
    ((SQLHavingClauseImpl)havCl).addAttribute("bracketed", "true");
    super.add((SQLHavingClauseImpl)havCl);
  }
  
  /**
   * Subselects are attached without a bracketed marker; the cast requires the implementation
   * class.
   */
  public void add(SQLSelectStatement selCom){
    super.add((SQLSelectStatementImpl)selCom);
  }

}
