/*
 * Draws a navigation flow connection that shows an AJAX icon when the flow enables it and takes
 * its colour from the kind of event it leaves. On each update, the colour falls back to the plain
 * grey unless the parent is a success or error event.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.graphics.Color;

public class NavigationFlowFigure extends
		StandardParameterFlowFigure<INavigationFlow> {

	
	public static final Color COLOR = new Color(null, 120, 120,120);
	
	private Label ajaxLabel = new Label();
	
	public NavigationFlowFigure() {
		super(COLOR);
		// The label sits inside the inherited sign figure, so the icon set in doDoUpdate moves
		// with the flow's sign.
		signFigure.add(ajaxLabel);
	}
	
	
	/**
	 *{@inheritDoc} 
	 */
	@Override
	public final void doUpdateFigure(INavigationFlow navigationFlow,
			EditPartViewer editPartViewer) {
		IMFRootElement rootElem = navigationFlow.getRootElement();
		// A flow not yet attached to a model root is left as drawn.
		if (rootElem == null) {
			return;
		}
		
		// Only the exact string "true" shows the icon; a missing attribute or any other value
		// clears it.
		if ("true".equals(navigationFlow.valueOf("@ajaxEnabled"))) {
			ajaxLabel.setLabelAlignment(PositionConstants.CENTER);
			ajaxLabel.setIcon(WebMLImages.get(WebMLImages.Key.AJAX));
		} else {
			ajaxLabel.setIcon(null);
		}
		
		IMFElement parent = navigationFlow.getParentElement();
		// Flows leaving success or error events reuse those figures' colours so they match them.
		if (parent instanceof ISuccessEvent) {
			setFlowColor(SuccessFlowFigure.COLOR);
		} else if (parent instanceof IErrorEvent) {
			setFlowColor(ErrorFlowFigure.COLOR);
		} else {
			setFlowColor(COLOR);
		}

	}

}
