/*
 * Adds a jump event, pinning boundary events by default, and turns off the inherited default
 * naming.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.IJumpEvent;

public final class AddJumpEventCommand extends
		AbstractAddEventCommand<IJumpEvent> {

	public AddJumpEventCommand(String modelId) {
		this(modelId, true);
	}

	public AddJumpEventCommand(String modelId, boolean autoPinBoundaryEvents) {
		super(IJumpEvent.class, modelId, autoPinBoundaryEvents);
	}

	@Override
	protected boolean setDefaultName() {
		// Returning false turns off the inherited default-name step for jump events.
		return false;
	}
}
