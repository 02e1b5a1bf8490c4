/*
 * Declared parameter with type, duration and preserve attributes, linked back to the holder that
 * declares it.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IParameterDeclaration extends IMFElement, IWebMLElement {

	public static final String QUALIFIED_NAME = "Parameter";

	public static final String TYPE_ATTRIBUTE_NAME = "type";

	public static final String DURATION_ATTRIBUTE_NAME = "duration";

	public static final String PRESERVE_ATTRIBUTE_NAME = "preserve";

	public IParameterDeclarationHolder getParameterDeclarationHolder();
}
