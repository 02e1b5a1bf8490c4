/*
 * Declares an abstract root figure that adds nothing to RootFigure.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.figures.RootFigure;

abstract class AbstractViewRootFigure extends RootFigure {

	public AbstractViewRootFigure() {
	}
}
