/*
 * Entrance element that reports its login status and the login panel reference it belongs to.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface ILoginPanel
  extends IMFElement, IEntranceElement {
  
  boolean isLogin();
  
  ILoginPanelReference getParentLoginPanelReference();
  
}
