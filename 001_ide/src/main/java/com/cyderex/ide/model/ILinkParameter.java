/*
 * Public model type with no members beyond its two parents.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface ILinkParameter extends IMFElement, IWebMLElement {

}
