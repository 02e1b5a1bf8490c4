/*
 * Placeable layout item whose kind getType reports as a LayoutFragmentHelper.LayoutFragmentType
 * value; its type attribute name is declared below.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.LayoutFragmentHelper;

/**
 * <p>
 * Fragment Element.
 */
public interface ILayoutFragment
    extends IMFElement, IWebMLElement, ILayoutPlaceableItem {

  String QUALIFIED_NAME = "layout:Fragment";
  String TYPE_ATTRIBUTE_NAME = "type";

  LayoutFragmentHelper.LayoutFragmentType getType();

}
