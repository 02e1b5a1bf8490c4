package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of every IFML Elements which can host
 * {@link IVRules in their definition}.
 * 
 *
 */
public interface IVRulesContainer extends IMFElement, IWebMLElement {

	/**
	 * Returns the {@link IVRules contained collection}
	 * 
	 * @return the <code>&lt;VRules></code> IFML Concept contained in the caller Element hierarchy
	 */
	public IVRules getVRules();

	/**
	 * Gets the contained VRules.
	 * 
	 * @return the list of contained VRule IFML concept
	 */
	List<IVRule> getVRuleList();

}
