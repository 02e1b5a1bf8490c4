/*
 * Adds an onload event through the generic event base. The one-argument constructor turns on
 * automatic pinning of boundary events, and the two-argument one lets callers choose.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.IOnLoadEvent;

public final class AddOnLoadEventCommand
		extends AbstractAddEventCommand<IOnLoadEvent> {

	public AddOnLoadEventCommand(final String modelId) {
		this(modelId, true);
	}

	public AddOnLoadEventCommand(final String modelId,
			final boolean autoPinBoundaryEvents) {
		super(IOnLoadEvent.class, modelId, autoPinBoundaryEvents);
	}
}
