/*
 * Model element that declares a qualified name constant and a links attribute name constant, and
 * has no operations.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * element LinkSequence
 */
public interface ILinkSequence
  extends IMFElement, IWebMLElement {
  String QUALIFIED_NAME = "LinkSequence";
  String LINKS_ATTRIBUTE_NAME = "links";
}
