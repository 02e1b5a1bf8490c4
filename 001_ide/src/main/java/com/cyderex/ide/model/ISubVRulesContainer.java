package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * NOTE: It does not exist in the IFML metamodel and matches the base concept of every IFML Elements which can host
 * {@link ISubVRule sub level validation rule} in its composition definition.
 * 
 *
 */
public interface ISubVRulesContainer extends IMFElement, IWebMLElement {

	/**
	 * Gets the sub level validation rules defined on the caller element.
	 * @return the sub level validation rules.
	 */
	List<ISubVRule> getSubVRuleList();

}
