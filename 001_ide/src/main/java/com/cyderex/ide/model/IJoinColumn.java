/*
 * Model element type that declares only its qualified name constant and no operations.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IJoinColumn extends IMFElement, IWebMLElement {
  String QUALIFIED_NAME = "db:JoinColumn";
}
