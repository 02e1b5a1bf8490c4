/*
 * A panel element that can hold pages, alternatives, variables, conditions, actions and modules,
 * and declares no members of its own.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IWebPanel extends IMFElement, IWebMLElement,
							   IGenericPanelLike, IPageContainer,
							   IAlternativeContainer, IVariableHolder, IConditionExpressionHolder,
							   IActionContainer, IModuleContainer {

}
