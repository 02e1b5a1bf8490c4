/*
 * Combines the model-element and WebML element contracts and adds no members.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface ICydeRexView extends IMFElement, IWebMLElement {

}
