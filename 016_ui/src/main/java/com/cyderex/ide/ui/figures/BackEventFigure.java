/*
 * Boundary event figure for back events that always shows the borderless back-event image,
 * whatever the event or viewer.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.model.IBackEvent;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.swt.graphics.Image;

public final class BackEventFigure extends BoundaryEventFigure<IBackEvent> {

	@Override
	protected Image getImage(IBackEvent event,
		MFScrollingGraphicalViewer editPartViewer) {
		return WebMLImages.BACK_EVENT_NO_BORDER.get();
	}
}
