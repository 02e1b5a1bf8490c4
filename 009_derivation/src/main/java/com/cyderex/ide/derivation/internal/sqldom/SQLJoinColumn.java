/*
 * Join column element recording a column and the target column it joins to.
 */
package com.cyderex.ide.derivation.internal.sqldom;

public interface SQLJoinColumn extends SQLDomElement {

  static final String TAG = "JoinColumn";

  public void setColumn(String column);

  public void setTargetColumn(String column);
}
