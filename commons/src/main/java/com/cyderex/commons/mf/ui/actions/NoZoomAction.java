/*
 * Sets the zoom of the given zoom manager back to a factor of 1.0 when run, under a fixed action
 * id and the NO_ZOOM image from MFImages.
 */
package com.cyderex.commons.mf.ui.actions;

import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.jface.action.Action;

import com.cyderex.commons.mf.ui.MFImages;

/** Back to 100%. */
public class NoZoomAction extends Action {

	private final ZoomManager zoomManager;

	public NoZoomAction(ZoomManager zoomManager) {
		super("Actual Size");
		this.zoomManager = zoomManager;
		setId("com.cyderex.commons.mf.no_zoom");
		setImageDescriptor(MFImages.getDescriptor(MFImages.Key.NO_ZOOM));
	}

	@Override
	public void run() {
		zoomManager.setZoom(1.0);
	}
}
