/*
 * Shows a jump event as an image that depends on its direction, and lists its jump-back parameters
 * in the title's tooltip area.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.ui.WebMLImages;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Image;

/**
 * The jump event figure.
 */
public final class JumpEventFigure extends FloatingEventFigure<IJumpEvent> {

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public void fillExtraTitleCommentContent(IFigure extraTitleFigure, IMFElement model) {
		// The model is cast to IJumpEvent, so this figure must only be given jump events.
		List<? extends IMFElement> parameters = ((IJumpEvent) model).getJumpBackEventParameterList();
		fillParametersToolTipInfo(extraTitleFigure, parameters);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Image getImage(IJumpEvent event, MFScrollingGraphicalViewer editPartViewer) {
		// Backward jumps get the jump-back icon; all others get the plain jump icon.
		if (event.isBackward()) {
			return WebMLImages.JUMP_BACK_EVENT_30.get();
		} else {
			return WebMLImages.JUMP_EVENT_30.get();
		}
	}
}
