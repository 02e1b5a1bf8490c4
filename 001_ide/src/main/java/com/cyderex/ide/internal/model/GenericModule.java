/*
 * Abstract base for module elements; it passes the element and model id straight to WebMLElement.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IGenericModule;

import org.dom4j.Element;

public abstract class GenericModule  extends WebMLElement implements IGenericModule {

	public GenericModule(Element elem, String modelId) {
		super(elem, modelId);
	}
	
}
