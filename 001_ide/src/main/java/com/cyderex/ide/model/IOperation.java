/*
 * Operation model type: a plugin component owned by an operation container that holds boundary
 * elements and can start or end success, error and data flows.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface IOperation extends IMFElement, IWebMLElement,
		IPluginComponent<IOperationContainer>, ISourceSuccessFlowElement,
		ISourceErrorFlowElement, IBoundaryElementsContainer,
		ITargetDataFlowElement, ITargetSuccessFlowElement,
		ITargetErrorFlowElement {

	public static final String DISABLE_VALIDATION_ATTRIBUTE_NAME = "disableValidation";

	/**
	 * Marked deprecated on this type, so the compiler warns callers that still read the boundary
	 * list through an operation.
	 */
	@Override
	@Deprecated
	public List<? extends IBoundaryElement> getBoundaryElementList();
}
