/*
 * Public model type with no members beyond IMFElement and IWebMLElement.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IDeploymentTask extends IMFElement, IWebMLElement {

}
