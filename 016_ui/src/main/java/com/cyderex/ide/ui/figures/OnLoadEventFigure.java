/*
 * Draws the on-load boundary event hotspot with a fixed, borderless image.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.model.IOnLoadEvent;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.swt.graphics.Image;

/**
 * Figure for on load event hotspot
 */
public final class OnLoadEventFigure extends BoundaryEventFigure<IOnLoadEvent> {
	
	/**
	 * {@inheritDoc }
	 */
	@Override
	protected Image getImage(@SuppressWarnings("unused") IOnLoadEvent event, @SuppressWarnings("unused") MFScrollingGraphicalViewer page) {
		// The event and viewer are ignored, so every on-load event looks the same whatever its
		// model state.
		return WebMLImages.ON_LOAD_EVENT_NO_BORDER.get();
	}
}
