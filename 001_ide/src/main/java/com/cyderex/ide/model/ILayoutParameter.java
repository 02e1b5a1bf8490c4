/*
 * Layout element type that declares only its qualified name constant.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface ILayoutParameter extends IMFElement, ILayoutElement {
    String QUALIFIED_NAME = "layout:LayoutParameter";
  
}
