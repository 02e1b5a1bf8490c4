package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents a port definition that models the set of parameters used by the
 * module to follow the specific exit already descripted in the module type
 * definition.
 * 
 */
public interface IErrorPortDefinition extends IMFElement, IWebMLElement, IActionPortDefinition {

	/**
	 * Serves as the port definition type of IErrorEvent.
	 */
	public static final String QUALIFIED_NAME = "ErrorPortDefinition";

}
