package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * Base of the page tree of a project; a master / container page that
 * contains the other elements
 */
public interface IMasterContainer
  extends IMFElement, IGenericPage, ITargetNavigationFlowElement {
  /**
   * A master container can be the target of navigation flows.
   */
  String QUALIFIED_NAME = "MasterContainer";
}
