/*
 * Model wrapper for a join column element under the db prefix; it adds only its qualified name and
 * public type to the inherited behavior.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IJoinColumn;

import org.dom4j.Element;
import org.dom4j.QName;

public final class JoinColumn extends WebMLElement implements IJoinColumn {

  public static final QName QNAME = getQName("db:JoinColumn");

  private static final Class<IJoinColumn> PUBLIC_TYPE = IJoinColumn.class;

  public JoinColumn(Element elem, String modelId) {
    super(elem, modelId);
  }

  public final Class<IJoinColumn> getPublicType() {
    return JoinColumn.PUBLIC_TYPE;
  }

}
