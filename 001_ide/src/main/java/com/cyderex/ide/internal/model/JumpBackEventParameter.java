/*
 * Model wrapper for a jump-back event parameter, an event parameter that supplies its own shared,
 * static update strategy and reports IJumpBackEventParameter as its public type. It does not
 * override the post-update strategy, so that comes from the superclass chain.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.JumpBackEventParameterUpdateStrategy;
import com.cyderex.ide.model.IJumpBackEventParameter;

import org.dom4j.Element;
import org.dom4j.QName;

public final class JumpBackEventParameter extends EventParameter implements IJumpBackEventParameter {

  public static final QName QNAME = getQName("JumpBackEventParameter");

  private static final Class<IJumpBackEventParameter> PUBLIC_TYPE = IJumpBackEventParameter.class;

  private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new JumpBackEventParameterUpdateStrategy();

  public JumpBackEventParameter(Element elem, String modelId) {
    super(elem, modelId);
  }

  public final IMFUpdateStrategy<?> getUpdateStrategy() {
    return JumpBackEventParameter.UPDATE_STRATEGY;
  }

  public final Class<IJumpBackEventParameter> getPublicType() {
    return JumpBackEventParameter.PUBLIC_TYPE;
  }

}
