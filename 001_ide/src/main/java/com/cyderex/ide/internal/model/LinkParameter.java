/*
 * Model element for a link parameter, built on a dom4j element and a model id; it reports its
 * QName and public interface type and hands out one update strategy, with no child accessors of
 * its own.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.LinkParameterUpdateStrategy;
import com.cyderex.ide.model.ILinkParameter;

import org.dom4j.Element;
import org.dom4j.QName;

public class LinkParameter 
 extends WebMLElement 
 implements ILinkParameter {

  public static final QName QNAME = getQName("LinkParameter", "webml");
  private static final Class<ILinkParameter> PUBLIC_TYPE = ILinkParameter.class;
  /**
   * Static, so every LinkParameter returns this same strategy object.
   */
  private static final IMFUpdateStrategy UPDATE_STRATEGY = new LinkParameterUpdateStrategy();

  public LinkParameter(Element elem, String modelId) {
    super(elem, modelId);
  }

  @Override
  public Class<ILinkParameter> getPublicType() {
    return PUBLIC_TYPE;
  }
  
  public IMFUpdateStrategy getUpdateStrategy() {
    return UPDATE_STRATEGY;
  }

}
