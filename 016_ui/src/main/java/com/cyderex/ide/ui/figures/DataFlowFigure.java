/*
 * Draws data flows as custom-dashed connections in a fixed light grey passed to
 * StandardParameterFlowFigure. doUpdateFigure is empty, so model updates never change the figure's
 * appearance.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.ide.model.IDataFlow;

import org.eclipse.draw2d.Graphics;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.graphics.Color;

public class DataFlowFigure extends StandardParameterFlowFigure<IDataFlow>  {

	public static final Color COLOR = new Color(null, 175, 175, 175);
	
	public DataFlowFigure() {
		super(COLOR);
		setLineDash(DASHES_AS_FLOAT);
		setLineStyle(Graphics.LINE_CUSTOM);
	}
	

	@Override
	protected void doUpdateFigure(IDataFlow connectionModel, EditPartViewer viewer) {}

}
