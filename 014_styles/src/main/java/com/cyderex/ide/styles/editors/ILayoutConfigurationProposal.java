package com.cyderex.ide.styles.editors;

import org.dom4j.Element;

/**
 * Interface for implementing Layout Configuration proposal. 
 *
 */
public interface ILayoutConfigurationProposal {

	/**
	 * Should apply the current proposal to the relative model.
	 * @param layoutParamElement the element the current proposal is applied to
	 */
	void applyToModel(Element layoutParamElement);

}
