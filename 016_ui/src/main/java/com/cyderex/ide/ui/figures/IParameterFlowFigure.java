package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.figures.IPolylineConnectionFigure;
import com.cyderex.ide.model.IParameterFlow;

/**
 * Basic interface for all parameter flow figures.
 * 
 */
public interface IParameterFlowFigure<F extends IParameterFlow> extends
		IPolylineConnectionFigure {
	
	/**
	 * Constant false, so any branch tested against it never runs.
	 */
	static final boolean SHOW_EXTRA_DEBUG_INFO = false;

}
