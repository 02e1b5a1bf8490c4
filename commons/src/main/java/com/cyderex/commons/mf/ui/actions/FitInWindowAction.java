/*
 * Wraps a GEF ZoomManager in a JFace action with a fixed id and icon; running it hands the manager
 * its FIT_ALL zoom text.
 */
package com.cyderex.commons.mf.ui.actions;

import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.jface.action.Action;

import com.cyderex.commons.mf.ui.MFImages;

/** Zooms so that the whole diagram fits in the window. */
public class FitInWindowAction extends Action {

	private final ZoomManager zoomManager;

	public FitInWindowAction(ZoomManager zoomManager) {
		super("Fit in Window");
		this.zoomManager = zoomManager;
		setId("com.cyderex.commons.mf.fit_in_window");
		setImageDescriptor(MFImages.getDescriptor(MFImages.Key.FIT_IN_WINDOW));
	}

	@Override
	public void run() {
		// The manager works out the fit zoom itself from the current diagram and viewport sizes.
		zoomManager.setZoomAsText(ZoomManager.FIT_ALL);
	}
}
