/*
 * Model wrapper for the layout-prefixed ConditionalLinkDisable element that reports
 * IConditionalLinkDisable as its public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IConditionalLinkDisable;

import org.dom4j.Element;
import org.dom4j.QName;

public class ConditionalLinkDisable extends WebMLElement implements
    IConditionalLinkDisable {
	/**
	 * Each class declares its own QNAME through getQName with the webml model name. The annotation
	 * silences the warning about hiding an inherited field of the same name.
	 */
	@SuppressWarnings("hiding")
  public static final QName QNAME = getQName("layout:ConditionalLinkDisable",
      "webml");
	
  private static final Class<IConditionalLinkDisable> PUBLIC_TYPE = IConditionalLinkDisable.class;

  public ConditionalLinkDisable(final Element elem, final String modelId) {
    super(elem, modelId);
  }

  public Class<IConditionalLinkDisable> getPublicType() {
    return PUBLIC_TYPE;
  }
}
