/*
 * Document that creates query elements by tag name and holds the added elements.
 */
package com.cyderex.ide.derivation.internal.sqldom;

public interface SQLQueryDoc{

  public SQLDomElement createElement(String tag);

  public void add(SQLDomElement elem);

  public void updateSelectClauseAliases();
}
