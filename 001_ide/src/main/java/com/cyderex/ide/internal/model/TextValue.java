package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ITextValue;

import org.dom4j.Element;
import org.dom4j.QName;

/** TextValue model element implementation. */
public final class TextValue extends WebMLElement implements ITextValue {

  /** QName of this element. */
  public static final QName QNAME = getQName("TextValue");

  /** Public type of this element. */
  private static final Class<ITextValue> PUBLIC_TYPE = ITextValue.class;

  /**
   * Constructor.
   *
   * @param elem   DOM element.
   * @param modelId model identifier.
   */
  public TextValue(Element elem, String modelId) {
    super(elem, modelId);
  }

  /**
   * {@inheritDoc}
   *
   * @see IWebMLElement#getPublicType()
   */
  @Override
  public final Class<ITextValue> getPublicType() {
    // Always the interface class, shared by every TextValue instance.
    return PUBLIC_TYPE;
  }
}
