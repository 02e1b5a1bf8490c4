/*
 * Public model type that declares nothing beyond its two parents.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IDatabaseConfiguration extends IMFElement, IWebMLElement {

}
