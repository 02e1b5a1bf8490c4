/*
 * Adds a back event to an events container, but only when no back event already exists in the
 * relevant panel hierarchy. The event is created without a default name. alreadyPlacedBackEvent
 * answers with a three-state Boolean, and doCanAddTo accepts only a definite FALSE.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IBackEvent;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IEventsContainer;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IToolbarContainer;

public final class AddBackEventCommand extends AbstractAddEventCommand<IBackEvent> {

	public AddBackEventCommand(String modelId) {
		// By default, boundary events are pinned automatically.
		this(modelId, true);
	}

	public AddBackEventCommand(String modelId, boolean autoPinBoundaryEvents) {
		super(IBackEvent.class, modelId, autoPinBoundaryEvents);
	}

	@Override
	protected boolean setDefaultName() {
		return false;
	}

	/**
	 * Returns TRUE if the container already holds a back event, and null if there is no top-level
	 * panel. For a screen, it checks the screen's own events unless the container is the screen
	 * itself. For a top-level toolbar, it checks every toolbar of the toolbar's parent container.
	 */
	static final Boolean alreadyPlacedBackEvent(
			IEventsContainer<? extends IBoundaryEvent> eventsContainer) {
		for (IBoundaryEvent event : eventsContainer.getEventList()) {
			if (event instanceof IBackEvent) {
				return true;
			}
		}

		IGenericPanelLike panel = WebModelHelper
				.getTopLevelGenericPanelLike(eventsContainer);
		if (panel == null) {
			return null;
		}

		if (panel instanceof IScreen) {
			if (panel == eventsContainer) { // screen level
				return false;
			}
			for (IBoundaryEvent event : ((IScreen) panel).getEventList()) {
				if (event instanceof IBackEvent) {
					return true;
				}
			}
			return false;
		}
		if (panel instanceof IToolbar) {
			IToolbar toolbar = (IToolbar) panel;
			// Throws IllegalStateException if the toolbar is not top-level.
			Preconditions.checkState(toolbar.isTopLevel());
			for (IToolbar t : ((IToolbarContainer) toolbar.getParentElement())
					.getToolbarList()) {
				for (IBoundaryEvent event : t.getEventList()) {
					if (event instanceof IBackEvent) {
						return true;
					}
				}
			}
			return false;
		}

		// XXX should never happen
		throw new RuntimeException("Unsupported panel " + panel);
	}

	@Override
	boolean doCanAddTo(IEventsContainer<IBackEvent> eventsContainer) {
		if (!super.doCanAddTo(eventsContainer)) {
			return false;
		}

		// check if there is already a back event in the panel hierarchy
		Boolean b = alreadyPlacedBackEvent(eventsContainer);
		// Both null (no panel) and TRUE refuse the back event, so it is only added when the answer
		// is definitely FALSE.
		if (Boolean.FALSE.equals(b)) {
			return true;
		}
		return false;
	}

}
