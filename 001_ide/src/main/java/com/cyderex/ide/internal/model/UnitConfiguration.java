/*
 * Wraps a dom4j element as a unit configuration model element, with only a QName and the
 * IUnitConfiguration public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IUnitConfiguration;

import org.dom4j.Element;
import org.dom4j.QName;

public class UnitConfiguration extends WebMLElement implements IUnitConfiguration {
  /**
   * Unlike the sibling classes, the name string here carries a "layout:" prefix, while "webml" is
   * still passed as the second argument.
   */
  public static final QName QNAME = getQName("layout:UnitConfiguration", "webml"); //$NON-NLS-1$ //$NON-NLS-2$

  private static final Class<IUnitConfiguration> PUBLIC_TYPE = IUnitConfiguration.class;

  public UnitConfiguration(Element elem, String modelId) {
    super(elem, modelId);
  }

  @Override
  public Class<IUnitConfiguration> getPublicType() {
    return PUBLIC_TYPE;
  }
}
