/*
 * Defines the layout element that the attribute, event and field conditional layouts extend.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IConditionalLayout
extends IMFElement, ILayoutElement {

}
