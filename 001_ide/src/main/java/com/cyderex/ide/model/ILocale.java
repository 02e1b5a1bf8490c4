/*
 * Describes a locale that reports whether it is the default locale and lists its pattern
 * configurations.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface ILocale
  extends IMFElement, IWebMLElement {
  
  String QUALIFIED_NAME = "Locale";
  
  /**
   * @return the isDefaultLocale
   */
  boolean isDefaultLocale();
  
  List<IPatternConfiguration> getPatternConfigurationList();
  
}
