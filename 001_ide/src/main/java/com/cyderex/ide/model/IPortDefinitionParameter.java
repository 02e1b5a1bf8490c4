/*
 * Parameter of a port definition that can return the port definition owning it.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IPortDefinitionParameter extends IMFElement, IWebMLElement {

	public static final String QUALIFIED_NAME = "PortDefinitionParameter";

	public IPortDefinition<?> getParentPortDefinition();
}
