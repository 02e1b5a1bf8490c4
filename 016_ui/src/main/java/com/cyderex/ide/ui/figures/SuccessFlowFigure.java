/*
 * Draws success flows in one shared green shared by every instance, and adds no decorations beyond
 * the common flow ones.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.ide.model.ISuccessFlow;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.graphics.Color;

public class SuccessFlowFigure extends AbstractActionFlowFigure<ISuccessFlow> {
	
	/**
	 * One shared RGB color made without a device, passed to the superclass by every instance.
	 */
	static final Color COLOR = new Color(null, 0x75, 0xaf, 0x29);

	public SuccessFlowFigure() {
		super(COLOR);
	}

	@Override
	protected void doUpdateFigure(ISuccessFlow flow, EditPartViewer editPartViewer) {
		// Nothing to do
	}

}
