package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * intermediate interface to split unit present in authentication page(login page)
 */
public interface ILoginDefinition extends IMFElement, IWebMLElement {
  /**
   * Tells whether this element acts as a login definition.
   */
  boolean isLoginDefinition();
}
