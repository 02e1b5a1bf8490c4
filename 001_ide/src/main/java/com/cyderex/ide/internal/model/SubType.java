package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.SubTypeUpdateStrategy;
import com.cyderex.ide.model.ISubType;

import org.dom4j.Element;
import org.dom4j.QName;

/** SubType model element implementation. */
public final class SubType extends WebMLElement implements ISubType {

  /** QName of this element. */
  public static final QName QNAME
      = getQName("SubType");


  /** Public type of this element. */
  private static final Class<ISubType> PUBLIC_TYPE = ISubType.class;

  /** Update strategy. */
  private static final IMFUpdateStrategy<?> UPDATE_STRATEGY
      = new SubTypeUpdateStrategy();

  /**
   * Constructor.
   *
   * @param elem   DOM element.
   * @param modelId model identifier.
   */
  public SubType(Element elem, String modelId) {
    super(elem, modelId);
  }

  /**
   * {@inheritDoc}
   *
   * @see IMFElement#getUpdateStrategy()
   */
  public final IMFUpdateStrategy<?> getUpdateStrategy() {
    // One strategy instance is shared by every SubType, so any state it kept would be shared
    // across all elements.
    return UPDATE_STRATEGY;
  }

  /**
   * {@inheritDoc}
   *
   * @see IWebMLElement#getPublicType()
   */
  @Override
  public final Class<ISubType> getPublicType() {
    // Reports the interface rather than this class as the element's type.
    return PUBLIC_TYPE;
  
  }

}
