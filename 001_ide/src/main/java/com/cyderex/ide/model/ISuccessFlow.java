package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.SuccessFlow read-only model} of the <code>&lt;SuccessFlow></code>
 * <em>IFML Concept</em>.
 * <p>
 * It is a special type of <em>Flow</em> which is allowed to start from
 * either the <em>Event</em> representing the
 * {@link ISuccessPortDefinition success port definition}, or the right hand side
 * of an <em>Action</em> in case the ending <em>Port</em>
 * {@link ISuccessPortDefinition definition} is conventionally set as the only one to produce
 * the success <em>Action</em> workflow.
 * 
 * 
 */
public interface ISuccessFlow extends IMFElement, IActionFlow {

	/**
	 * The fully qualified (with a namespace prefix) name of the <code>&lt;SuccessFlow></code> <em>IFML Concept</em>.
	 */
	public static final String QUALIFIED_NAME = "SuccessFlow";

	/**
	 * Returns where the flow starts: the success event, or the action itself when its success port
	 * is the only one.
	 */
	ISourceSuccessFlowElement getSourceElement();

	/**
	 * Returns the element this success flow leads to.
	 */
	ITargetSuccessFlowElement getTargetElement();
}
