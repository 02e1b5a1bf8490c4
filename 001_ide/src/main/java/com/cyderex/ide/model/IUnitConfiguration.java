/*
 * Public model type that adds no members to its two parents.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IUnitConfiguration extends IMFElement, IWebMLElement {

}
