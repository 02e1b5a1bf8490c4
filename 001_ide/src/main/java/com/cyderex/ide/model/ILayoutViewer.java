package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * this element represent the component from which come the information
 * on which setup they layout viewer development env
 */
public interface ILayoutViewer
  extends IMFElement, IWebMLElement {
  /**
   * Qualified name uses the temp: prefix, as ModuleDefinitionsBag does.
   */
  String QUALIFIED_NAME = "temp:LayoutViewer";
}
