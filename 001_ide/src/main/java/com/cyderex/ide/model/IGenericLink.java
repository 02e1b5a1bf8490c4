/*
 * Shared link contract: the target element plus the link's parameters.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IGenericLink extends IMFElement, IWebMLElement {

  public IWebMLElement getTargetElement();

  public List<ILinkParameter> getLinkParameterList();
}
