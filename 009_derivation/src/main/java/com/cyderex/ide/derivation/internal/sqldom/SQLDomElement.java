/*
 * Common contract of the SQL query tree nodes: XPath lookups, deep cloning, parent access and
 * rendering through toString.
 */
package com.cyderex.ide.derivation.internal.sqldom;

import java.util.List;

public interface SQLDomElement{

  public String toString();
  
  public String valueOf(String xpath);
  
  public List<SQLDomElement> selectElements(String xpath);
  
  public SQLDomElement selectElement(String xpath);
  
  public SQLDomElement clone();

  public SQLDomElement getParentElement();
}
