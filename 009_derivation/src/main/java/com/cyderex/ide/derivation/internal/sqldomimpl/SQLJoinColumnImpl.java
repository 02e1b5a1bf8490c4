/*
 * dom4j element for a join column, storing both column names as attributes.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLJoinColumn;

public class SQLJoinColumnImpl extends SQLDomElementImpl implements 
  SQLJoinColumn {
  
  public SQLJoinColumnImpl(SQLQueryDocImpl ownerQuery){
    super(ownerQuery, TAG);
  }
  
  /**
   * A null column removes the attribute instead of setting it, following dom4j addAttribute.
   */
  public void setColumn(String column){
    addAttribute("column", column);
  }
  
  public void setTargetColumn(String column){
    addAttribute("targetColumn", column);
  }
}
