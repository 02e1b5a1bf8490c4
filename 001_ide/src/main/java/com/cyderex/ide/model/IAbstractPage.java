/*
 * Abstract page type whose QUALIFIED_NAME ElementNamesChecker expects to equal AbstractPage.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IAbstractPage extends IMFElement, IGenericPage, IPanel, IParameterDeclarationHolder,
		ITargetNavigationFlowElement {

	String QUALIFIED_NAME = "AbstractPage";
}
