/*
 * Chooses the figure for a plugin event from the container that holds it. Only floating event
 * containers are handled; any other parent, including null, raises a RuntimeException naming that
 * parent.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.editors.IMFFigureBuilderContext;
import com.cyderex.ide.model.IEventsContainer;
import com.cyderex.ide.model.IFloatingEventsContainer;
import com.cyderex.ide.model.IPluginEvent;

/**
 * Helper class which create the right {@link IPluginEventFigure} for a {@link IPluginEvent} according to its context.
 *
 */
public final class PluginEventFigureFactory {

	private PluginEventFigureFactory() {}

	public static PluginEventFloatingFigure createFigure(IMFFigureBuilderContext context) {
		// The context model must be a plugin event, or this cast fails.
		IPluginEvent event = (IPluginEvent)context.getModel();
		IEventsContainer<?> parent = event.getParentPluginEventContainer();
		if (parent instanceof IFloatingEventsContainer) {
			return  new PluginEventFloatingFigure();
		} else {
			throw new RuntimeException(new StringBuilder("Unexpected parent element ").append(parent).toString());
		}
	}
}
