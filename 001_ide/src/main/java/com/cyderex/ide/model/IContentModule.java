/*
 * Content module type, also an abstract page and generic module, exposing getGrid.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IContentModule extends IMFElement, IAbstractPage,
    IGenericModule {
  public IGrid getGrid();
}
