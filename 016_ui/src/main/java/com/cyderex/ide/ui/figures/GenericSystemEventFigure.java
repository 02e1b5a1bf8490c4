/*
 * Floating event figure that returns the GENERIC_SYSTEM_EVENT_30_NO_BORDER image for every event,
 * ignoring the event and viewer.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.model.IGenericSystemEvent;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.swt.graphics.Image;

public final class GenericSystemEventFigure extends
		FloatingEventFigure<IGenericSystemEvent> {

	@Override
	protected Image getImage(IGenericSystemEvent event,
			MFScrollingGraphicalViewer editPartViewer) {
		return WebMLImages.GENERIC_SYSTEM_EVENT_30_NO_BORDER.get();
	}

}
