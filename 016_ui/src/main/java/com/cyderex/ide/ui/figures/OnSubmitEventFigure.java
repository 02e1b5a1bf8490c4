/*
 * Draws the on-submit boundary event hotspot with a fixed, borderless image.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.model.IOnSubmitEvent;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.swt.graphics.Image;

/**
 * Figure for on submit event hotspot
 */
public final class OnSubmitEventFigure extends BoundaryEventFigure<IOnSubmitEvent> {
	
	/**
	 * {@inheritDoc }
	 */
	@Override
	protected Image getImage(@SuppressWarnings("unused") IOnSubmitEvent event, @SuppressWarnings("unused") MFScrollingGraphicalViewer page) {
		// The event and viewer are ignored, so every on-submit event looks the same whatever its
		// model state.
		return WebMLImages.ON_SUBMIT_EVENT_NO_BORDER.get();
	}
}
