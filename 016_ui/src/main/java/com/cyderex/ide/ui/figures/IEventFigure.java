package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.editpolicies.ISelfBordableFigure;
import com.cyderex.commons.mf.ui.figures.IFigureWithCustomDragSourceFeedbackShape;
import com.cyderex.ide.model.IEvent;

/**
 * A specific {@link ISelfBordableFigure} for hidden model elements as {@link IEvent}
 * that means that it should never show any label or phisical connection.
 * 
 */
public interface IEventFigure<T extends IEvent<?>> extends
		ISelfBordableFigure.ISelfBordableFigureWithCustomBounds,
		IFigureWithCustomDragSourceFeedbackShape {

	/**
	 * The model represented by this figure.
	 */
	T getModel();

}
