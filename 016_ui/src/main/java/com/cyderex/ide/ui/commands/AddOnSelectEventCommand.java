/*
 * Adds an onselect event through the generic event base. The one-argument constructor turns on
 * automatic pinning of boundary events, and the two-argument one lets callers choose.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.IOnSelectEvent;

public final class AddOnSelectEventCommand
		extends AbstractAddEventCommand<IOnSelectEvent> {

	public AddOnSelectEventCommand(final String modelId) {
		this(modelId, true);
	}

	public AddOnSelectEventCommand(final String modelId,
			final boolean autoPinBoundaryEvents) {
		super(IOnSelectEvent.class, modelId, autoPinBoundaryEvents);
	}
}
