/*
 * Adds error events through the generic action-event command. The one-argument constructor sets
 * autoPinBoundaryEvents to true.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.IErrorEvent;

public final class AddErrorEventCommand extends
		AbstractAddActionEventCommand<IErrorEvent> {

	public AddErrorEventCommand(String modelId){
		this(modelId, true);
	}

	public AddErrorEventCommand(String modelId, boolean autoPinBoundaryEvents) {
		super(IErrorEvent.class, modelId, autoPinBoundaryEvents);
	}

}
