/*
 * Grouping element whose children are parameter declarations, returned as a list.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IParameterDeclarations extends IMFElement, IWebMLElement {

	public static final String QUALIFIED_NAME = "Parameters";

	public List<IParameterDeclaration> getParameterDeclarationList();
}
