/*
 * Adds an output port, with all behavior taken from the generic port-adding base.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.IOutputPort;

public final class AddOutputPortCommand extends
		AbstractAddPortCommand<IOutputPort> {

	public AddOutputPortCommand(String modelId) {
		super(IOutputPort.class);
	}

}
