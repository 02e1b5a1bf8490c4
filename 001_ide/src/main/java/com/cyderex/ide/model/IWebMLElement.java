package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IWebMLElement extends IMFElement {

	/**
	 * Identifier of the model that these elements belong to.
	 */
	static final String MODEL_ID = "webml";

	IWebProject getWebProject();

	List<IProperty> getPropertyList();
	
	IComment getComment();

	/**
	 * The parent element, skipping the bags ({@link com.cyderex.commons.mf.IBag}) that only group
	 * children: for a component in its ViewComponents bag, the view container.
	 */
	IMFElement getParentElementLogically();

}
