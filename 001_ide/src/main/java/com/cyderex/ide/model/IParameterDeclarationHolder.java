/*
 * Element that declares parameters, both as a flat list and through the grouping Parameters
 * element.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IParameterDeclarationHolder extends IMFElement, IWebMLElement {

	public List<IParameterDeclaration> getParameterDeclarationList();

	public IParameterDeclarations getParameterDeclarations();

}
