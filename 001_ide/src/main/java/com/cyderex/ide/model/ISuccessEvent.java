package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Implemented by the {@link com.cyderex.rtx.model.SuccessEvent read-only model} of the <code>&lt;SuccessEvent></code>
 * <em>IFML Concept</em>.
 * 
 *
 */
public interface ISuccessEvent extends IMFElement, IBoundaryEvent,
		IActionEvent<ISuccessPortDefinition>, ISourceSuccessFlowElement {

	/**
	 * The fully qualified (with a namespace prefix) name of the <code>&lt;SuccessEvent></code> <em>IFML Concept</em>.
	 */
	public static final String QUALIFIED_NAME = "SuccessEvent";
}
