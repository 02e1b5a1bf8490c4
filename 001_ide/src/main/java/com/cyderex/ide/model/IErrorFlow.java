package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * IFML error flow represents a view element flow where the generation of the
 * link sends parameters to the below content tag. It goes from 'errorFlow'
 * source tag inside a source view element to 'errorFlow' target tag of a form
 * or operation above in the hierarchy. There is the constraint that in the same
 * target tag an 'error' source element must also
 * be present, otherwise form data can not be sent anywhere when an error occurs
 * in the operation.
 * 
 */
public interface IErrorFlow extends IMFElement, IActionFlow {

	public static final String QUALIFIED_NAME = "ErrorFlow";

	/**
	 * Both ends are error-flow specific types, so only ISourceErrorFlowElement and
	 * ITargetErrorFlowElement implementors can be connected.
	 */
	ISourceErrorFlowElement getSourceElement();

	ITargetErrorFlowElement getTargetElement();

}
