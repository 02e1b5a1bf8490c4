/*
 * Bag of operations, exposed through the plugin component bag contract with IOperation elements.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IOperations extends IMFElement, IWebMLElement,
		IPluginComponentBag<IOperation> {

	public static final String QUALIFIED_NAME = "Operations";

}
