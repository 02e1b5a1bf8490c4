/*
 * dom4j element for a comparison operator: the operator is stored as text and negation as a "not"
 * attribute.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLComparisonOperator;

public class SQLComparisonOperatorImpl extends SQLDomElementImpl implements
    SQLComparisonOperator {

  public SQLComparisonOperatorImpl(SQLQueryDocImpl ownerQuery) {
    super(ownerQuery, TAG);
  }

  public void add(String compOp) {
    addText(compOp);
  }

  /**
   * True sets not="true"; false passes null, which in dom4j removes the attribute, so a flag that
   * was set can be cleared again.
   */
  public void setNegate(boolean negate) {
    if (negate) {
      this.addAttribute("not", "true");
    } else {
      this.addAttribute("not", null);
    }
  }

}
