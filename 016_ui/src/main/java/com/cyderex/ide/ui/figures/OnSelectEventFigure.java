/*
 * Draws the on-select boundary event hotspot with one fixed, borderless image.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.model.IOnSelectEvent;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.swt.graphics.Image;

public final class OnSelectEventFigure extends BoundaryEventFigure<IOnSelectEvent> {
	
	/**
	 * {@inheritDoc }
	 */
	@Override
	protected Image getImage(@SuppressWarnings("unused") IOnSelectEvent event, @SuppressWarnings("unused") MFScrollingGraphicalViewer page) {
		// Neither the event nor the viewer changes the result; every on-select event shares this
		// image.
		return WebMLImages.ON_SELECT_EVENT_NO_BORDER.get();
	}
}
