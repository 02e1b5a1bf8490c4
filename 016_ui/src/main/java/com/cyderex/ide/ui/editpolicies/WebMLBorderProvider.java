/*
 * Supplies the shared highlight and selection borders of DefaultGraphicalNodeEditPolicy; the
 * figure and zoom arguments are ignored, so every call returns the same constant.
 */
package com.cyderex.ide.ui.editpolicies;

import com.cyderex.commons.mf.ui.borders.IMFBorder;
import com.cyderex.commons.mf.ui.editpolicies.DefaultGraphicalNodeEditPolicy;

import org.eclipse.draw2d.IFigure;

/**
 * Custom border provider for WebML element
 */
public class WebMLBorderProvider {

	public static IMFBorder getHighlightBorder(final IFigure figure, final double zoom) {
		return DefaultGraphicalNodeEditPolicy.HIGHLIGHT_BORDER;
	}

	public static IMFBorder getSelectionBorder(final IFigure figure, final double zoom) {
		return DefaultGraphicalNodeEditPolicy.SELECTION_BORDER;
	}

}
