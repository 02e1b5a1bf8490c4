/*
 * Model element type that declares only its qualified name constant.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IModuleMapping
  extends IMFElement, IWebMLElement {
  String QUALIFIED_NAME = "ModuleMapping";
}
