package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.ide.core.operations.SuccessFlowPostUpdateStrategy;
import com.cyderex.ide.model.ISourceSuccessFlowElement;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ITargetSuccessFlowElement;

import org.dom4j.Element;
import org.dom4j.QName;

/** SuccessFlow model element implementation. */
public final class SuccessFlow extends ActionFlow implements ISuccessFlow {

  /** QName of this element. */
  public static final QName QNAME  = getQName("SuccessFlow");
  /** Public type of this element. */
  private static final Class<ISuccessFlow> PUBLIC_TYPE = ISuccessFlow.class;

  /** Post update strategy. */
  private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY
      = new SuccessFlowPostUpdateStrategy();
  /**
   * Constructor.
   *
   * @param elem   DOM element.
   * @param modelId model identifier.
   */
  public SuccessFlow(Element elem, String modelId) {
    super(elem, modelId);
  }
  /**
   * {@inheritDoc}
   *
   * @see IMFElement#getPostUpdateStrategy()
   */
  public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
    return POST_UPDATE_STRATEGY;
  }


  /**
   * {@inheritDoc}
   *
   * @see IWebMLElement#getPublicType()
   */
  @Override
  public final Class<ISuccessFlow> getPublicType() {
    return PUBLIC_TYPE;
  }

  /**
   * Returns the source.
   *
   * @return the source.
   */
  @Override
  public ISourceSuccessFlowElement getSourceElement() {
    // A success flow is stored as a child of its source, so the parent node is the source.
    return (ISourceSuccessFlowElement) selectSingleElement("..", null);
  }

  /**
   * Returns the target.
   *
   * @return the target.
   */
  @Override
  public ITargetSuccessFlowElement getTargetElement() {
    String toValue = getDOMElement().attributeValue("to");
    // A flow without a to attribute has no target. Return null instead of looking up a missing id.
    if (toValue == null) {
      return null;
    }
    // The cast assumes the referenced element can receive success flows.
    return (ITargetSuccessFlowElement) getElementById(toValue);
  }

}
