package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * purpose of this element is to represent the reference to a a mobilePanel that represent the
 * entrance elements that contains the login flow
 */
public interface ILoginPanelReference
  extends IMFElement, IWebMLElement {
  String LOGIN_ATTRIBUTE_NAME = "login";
  /**
   * Login panel referenced through the login attribute.
   */
  ILoginPanel getLoginPanel();
}
