package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * <p>
 * this interface represent the elements that can have a locale configuration
 */
public interface ILocalizedElement extends IMFElement, IWebMLElement {
  String LOCALIZED_ATTRIBUTE_NAME = "localized";
  /**
   * Localized flag, stored under the localized attribute.
   */
  boolean isLocalized();
}
