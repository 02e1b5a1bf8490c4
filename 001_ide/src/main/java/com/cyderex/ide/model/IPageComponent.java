/*
 * Page-level web component type that also carries the positioned-element contract.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IPageComponent extends IMFElement, IWebComponent,
		IWebMLXYElement {

}
