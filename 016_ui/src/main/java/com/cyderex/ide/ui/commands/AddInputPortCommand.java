/*
 * Port-adding command whose element type is IInputPort.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.IInputPort;

public final class AddInputPortCommand extends 
		AbstractAddPortCommand<IInputPort> {

	public AddInputPortCommand(String modelId) {
		super(IInputPort.class);
	}

}
