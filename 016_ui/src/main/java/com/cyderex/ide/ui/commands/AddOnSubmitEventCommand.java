/*
 * Adds an onsubmit event through the generic event base. The one-argument constructor turns on
 * automatic pinning of boundary events, and the two-argument one lets callers choose.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.IOnSubmitEvent;

public final class AddOnSubmitEventCommand
		extends AbstractAddEventCommand<IOnSubmitEvent> {

	public AddOnSubmitEventCommand(final String modelId) {
		this(modelId, true);
	}

	public AddOnSubmitEventCommand(final String modelId,
			final boolean autoPinBoundaryEvents) {
		super(IOnSubmitEvent.class, modelId, autoPinBoundaryEvents);
	}
}
