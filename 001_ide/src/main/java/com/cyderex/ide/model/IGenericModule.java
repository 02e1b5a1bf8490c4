/*
 * Common supertype for module interfaces; declares no members itself.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IGenericModule extends IMFElement, IWebMLElement {

}
