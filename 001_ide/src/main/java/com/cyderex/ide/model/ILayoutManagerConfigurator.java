package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * specialized configurator for page layout theme configurator elements
 *
 */
public interface ILayoutManagerConfigurator
  extends IMFElement, ILayoutConfigurator {
  /**
   * Attribute name carries the layout: prefix, unlike most attribute names here.
   */
  String LAYOUT_MANAGER_ATTRIBUTE_NAME = "layout:layoutManager";
}
