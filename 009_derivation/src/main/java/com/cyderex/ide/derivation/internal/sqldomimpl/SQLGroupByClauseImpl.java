/*
 * dom4j element for a GROUP BY clause whose variables are its direct Variable children, with a
 * linear membership check over them.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLDomElement;
import com.cyderex.ide.derivation.internal.sqldom.SQLGroupByClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLVariable;

import java.util.ArrayList;
import java.util.List;

public class SQLGroupByClauseImpl extends SQLDomElementImpl implements 
  SQLGroupByClause {
  
  public SQLGroupByClauseImpl(SQLQueryDocImpl ownerQuery){
    super(ownerQuery, TAG);
  }
  
  public void add(SQLVariable var){
    super.add((SQLDomElementImpl)var);
  }

  /**
   * Builds a fresh list of the direct Variable children in document order.
   */
  public List<SQLVariable> getVariableList(){
    List<SQLVariable> result = new ArrayList<SQLVariable>();
    for (SQLDomElement elem : selectElements(SQLVariable.TAG)) {
      result.add((SQLVariable) elem);
    }
    return result;
  }

  /**
   * Calls equals on each held variable and stops at the first true; an empty clause returns false.
   */
  public boolean hasVariable(SQLVariable var){
    for (SQLVariable v : getVariableList()) {
      if (v.equals(var)) {
        return true;
      }
    }
    return false;
  }
}
