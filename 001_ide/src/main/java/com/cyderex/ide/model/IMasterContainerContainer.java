package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * <p>
 * container of different MasterContainer elements
 */
public interface IMasterContainerContainer
  extends IMFElement, IWebMLElement {
  /**
   * Master containers held by this container.
   */
  List<IMasterContainer> getMasterContainerList();
}
