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

}
