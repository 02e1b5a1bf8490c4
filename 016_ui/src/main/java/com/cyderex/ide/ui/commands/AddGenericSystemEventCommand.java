/*
 * Adds a generic system event. Boundary events are pinned by default, and the drop location goes
 * through the shared helper with no element or parent context.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.IGenericSystemEvent;

import org.eclipse.draw2d.geometry.Point;

public final class AddGenericSystemEventCommand extends
		AbstractAddEventCommand<IGenericSystemEvent> {

	public AddGenericSystemEventCommand(String modelId) {
		this(modelId, true);
	}

	public AddGenericSystemEventCommand(String modelId, boolean autoPinBoundaryEvents) {
		super(IGenericSystemEvent.class, modelId, autoPinBoundaryEvents);
	}

	@Override
	protected Point updateLocation(Point location) {
		// The helper adjusts the Point in place, so the same instance is returned.
		WebMLElementCommandHelper.updateLocation(location, null, null);
		return location;
	}

}
