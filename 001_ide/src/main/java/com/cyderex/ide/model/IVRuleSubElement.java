package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of every IFML Elements which can be
 * children of an {@link IVRuleLike}.
 * 
 *
 */
public interface IVRuleSubElement extends IMFElement, IWebMLElement {

}
