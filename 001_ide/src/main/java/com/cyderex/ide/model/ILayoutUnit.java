/*
 * Layout unit type listing its layout attributes, layout fields and layout links as three separate
 * lists.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface ILayoutUnit extends IMFElement, IWebMLElement {

  public List<ILayoutAttribute> getLayoutAttributeList();

  public List<ILayoutField> getLayoutFieldList();

  public List<ILayoutLink> getLayoutLinkList();
}
