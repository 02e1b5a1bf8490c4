/*
 * Flow from a source to a target action flow element, defining the code and codeRef attribute
 * keys.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IActionFlow extends IMFElement, IParameterFlow {

	String CODE_ATTRIBUTE_NAME = "code";

	String CODE_REF_ATTRIBUTE_NAME = "codeRef";

	ISourceActionFlowElement getSourceElement();

	ITargetActionFlowElement getTargetElement();
}
