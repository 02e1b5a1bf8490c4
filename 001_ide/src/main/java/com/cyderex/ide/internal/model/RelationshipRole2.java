/*
 * Wraps a dom4j element as a relationship role of the second kind, inheriting every behaviour of
 * RelationshipRole and changing only the QName and the reported public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IRelationshipRole2;

import org.dom4j.Element;
import org.dom4j.QName;

public class RelationshipRole2 extends RelationshipRole implements
    IRelationshipRole2 {
  public static final QName QNAME = getQName("RelationshipRole2", "webml"); //$NON-NLS-1$ //$NON-NLS-2$

  private static final Class<IRelationshipRole2> PUBLIC_TYPE = IRelationshipRole2.class;

  public RelationshipRole2(Element elem, String modelId) {
    super(elem, modelId);
  }

  @Override
  public Class<IRelationshipRole2> getPublicType() {
    return PUBLIC_TYPE;
  }
}
