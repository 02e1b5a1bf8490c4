package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ISubVRule;

import org.dom4j.Element;

/** SubVRule model element implementation. */
public class SubVRule extends VRuleLike implements ISubVRule {

  /** Public type of this element. */
  private static final Class<ISubVRule> PUBLIC_TYPE = ISubVRule.class;


  /**
   * Constructor.
   *
   * @param elem   DOM element.
   * @param modelId model identifier.
   */
  public SubVRule(Element elem, String modelId) {
    super(elem, modelId);
  }

  /**
   * {@inheritDoc}
   *
   * @see IWebMLElement#getPublicType()
   */
  @Override
  public final Class<ISubVRule> getPublicType() {
    // Rule behaviour is inherited from VRuleLike. This class only fixes the public type.
    return PUBLIC_TYPE;
  }

}
