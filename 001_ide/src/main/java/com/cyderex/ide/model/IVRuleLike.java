package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of every IFML Elements which can render and
 * which can host other Sub validation rules in their definition.
 * 
 *
 */
public interface IVRuleLike extends IMFElement, IWebMLElement, ISubVRulesContainer, IGenericPluginComponent {

	/**
	 * Gets the parent element which can host a nested {@link IVRules} in its definition.
	 */
	public IVRulesContainer getClosestVRuleOwner();

}
