package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * IFML error event represents a float point activated in case a module's error
 * exit is connected and the operation to which the start event is attached has
 * occurred an error.
 * 
 */
public interface IErrorEvent
		extends IMFElement, IBoundaryEvent, IActionEvent<IErrorPortDefinition>, ISourceErrorFlowElement {

	/**
	 * The IActionEvent type argument ties this event to error port definitions.
	 */
	public static final String QUALIFIED_NAME = "ErrorEvent";

}
