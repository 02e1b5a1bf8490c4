package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Represents flow between a component event or a IFML System Event and a target
 * view element.
 * <p>
 * 
 */
public interface IInteractionFlow extends IMFElement, IParameterFlow, IInteractionFlowModelElement {

	/**
	 * 
	 * IFML Interaction Flow can point to Interaction Flow Model Elements. Use
	 * {@link #getSourceElement()} or {@link #getTargetElement()} to know which
	 * kind of object the Interaction Flow points.
	 * 
	 * @see IInteractionFlowModelElement
	 */

	ISourceInteractionFlowElement getSourceElement();

	/**
	 * 
	 * IFML Interaction Flow can point to Interaction Flow Model Elements. Use
	 * {@link #getSourceElement()} or {@link #getTargetElement()} to know which
	 * kind of object the Interaction Flow points.
	 * 
	 * @see IInteractionFlowModelElement
	 */
	ITargetInteractionFlowElement getTargetElement();

}
