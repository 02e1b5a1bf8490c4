/*
 * Draws a boundary event as an event figure whose preferred, minimum and maximum sizes are all
 * fixed to SIZE. Its handle bounds and label painting go through AbstractPortFigure's static
 * helpers, using the model's text from WebMLElementLabelProvider. The one-argument border paint
 * always shows the label.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

abstract class BoundaryEventFigure<T extends IBoundaryEvent> extends AbstractEventFigure<T> implements IBoundaryElementFigure<T> {

	public BoundaryEventFigure() {
		super(SIZE);
		setPreferredSize(SIZE);
		setMinimumSize(SIZE);
		setMaximumSize(SIZE);
	}

	private String getLabel() {
		return WebMLElementLabelProvider.INSTANCE.getText(getModel());
	}
	
	
	public final Rectangle getHandleBounds() {
		return AbstractPortFigure.doGetHandleBounds(bounds, getFont(), getLabel(), this);
	}

	@Override
	public final void paintFigureBorder(Graphics graphics, boolean showLabel) {
		// The local border is painted before the label so that the label is drawn over it.
		doPaintLocalFigureBorder(graphics);
		if (showLabel)
			AbstractPortFigure.doPaintLabel(graphics, getBounds(), getFont(), getLabel(), this);
	}
	@Override
	public final void paintFigureBorder(Graphics graphics) {
		paintFigureBorder(graphics, true);
	}
}
