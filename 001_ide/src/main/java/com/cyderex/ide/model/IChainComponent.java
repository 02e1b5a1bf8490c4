/*
 * Describes a web component that is also an IWebMLXYElement and adds no members.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IChainComponent
extends IMFElement, IWebComponent, IWebMLXYElement {

}
