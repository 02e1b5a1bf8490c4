/*
 * Defines the layout element that both the conditional event disable type and the conditional
 * field disable type extend.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IConditionalDisable
extends IMFElement, ILayoutElement {

}
