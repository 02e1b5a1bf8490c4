/*
 * dom4j element for a FROM clause: tables are child Table elements, and join handling looks only
 * at tables whose join attribute is not blank.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLDomElement;
import com.cyderex.ide.derivation.internal.sqldom.SQLFromClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SQLFromClauseImpl extends SQLDomElementImpl implements 
  SQLFromClause {
  
  public SQLFromClauseImpl(SQLQueryDocImpl ownerQuery){
    super(ownerQuery, TAG);
  }
  
  public void add(SQLTable table){
    super.add((SQLDomElementImpl)table);
  }

  /**
   * Builds a new list of the direct Table children in document order; changing the list does not
   * change the element.
   */
  public List<SQLTable> getTableList(){
    List<SQLTable> result = new ArrayList<SQLTable>();
    for (SQLDomElement elem : selectElements(SQLTable.TAG)) {
      result.add((SQLTable) elem);
    }
    return result;
  }

  /**
   * Only tables with a non-blank join attribute get the type; with two tables where only the
   * second has a join, just the second is updated.
   */
  public void setJoinType(int type){
    for (SQLTable tab : getTableList()) {
      if (StringUtils.isNotBlank(tab.valueOf("@join"))) {
        tab.setJoinType(type);
      }
    }
  }

  /**
   * Returns the first child table for which SQLTable.equals(SQLTable) holds, or null if none
   * matches or the clause is empty.
   */
  public SQLTable getTable(SQLTable table){
    for (SQLTable t : getTableList()) {
      if (t.equals(table)) {
        return t;
      }
    }
    return null;
  }
  
  /**
   * True as soon as one table has a non-blank join attribute; false for a clause with no tables.
   */
  public boolean containsJoins(){
    for (SQLTable tab : getTableList()) {
      String joins = ((SQLTableImpl)tab).valueOf("@join");
      if (StringUtils.isNotBlank(joins)) {
        return true;
      }
    }
    return false;
  }
}
