/*
 * Marks a success event in the diagram by drawing the success event image without a border,
 * whatever the event or viewer.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.swt.graphics.Image;

/**
 * The Class SuccessEventFigure.
 */
public final class SuccessEventFigure extends AbstractActionEventFigure<ISuccessEvent> {
	
	@Override
	protected Image getImage(ISuccessEvent event, MFScrollingGraphicalViewer editPartViewer) {
		return WebMLImages.SUCCESS_EVENT_NO_BORDER.get();
	}

}
