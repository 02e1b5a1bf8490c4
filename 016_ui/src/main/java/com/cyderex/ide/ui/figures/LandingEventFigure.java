/*
 * Shows a landing event with a fixed borderless icon, and lists the landing event's parameters in
 * the title's tooltip area.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.ui.WebMLImages;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Image;

/**
 * The landing event figure.
 */
public final class LandingEventFigure extends FloatingEventFigure<ILandingEvent> {

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public void fillExtraTitleCommentContent(IFigure extraTitleFigure, IMFElement model) {
		// The model is cast to ILandingEvent, so this figure must only be given landing events.
		List<? extends IMFElement> parameters = ((ILandingEvent) model).getLandingEventParameterList();
		fillParametersToolTipInfo(extraTitleFigure, parameters);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Image getImage(ILandingEvent event, MFScrollingGraphicalViewer editPartViewer) {
		// The event and viewer are not used; every landing event gets the same image.
		return WebMLImages.LANDING_EVENT_30_NO_BORDER.get();
	}
}
