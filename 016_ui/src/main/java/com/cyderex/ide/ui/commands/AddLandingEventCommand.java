/*
 * Adds a landing event. Boundary events are pinned by default, and the drop location goes through
 * the shared helper with no element or parent context.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.ILandingEvent;

import org.eclipse.draw2d.geometry.Point;

public final class AddLandingEventCommand extends
		AbstractAddEventCommand<ILandingEvent> {

	public AddLandingEventCommand(String modelId) {
		this(modelId, true);
	}

	public AddLandingEventCommand(String modelId, boolean autoPinBoundaryEvents) {
		super(ILandingEvent.class, modelId, autoPinBoundaryEvents);
	}

	@Override
	protected Point updateLocation(Point location) {
		// The helper adjusts the Point in place, so the same instance is returned.
		WebMLElementCommandHelper.updateLocation(location, null, null);
		return location;
	}

}
