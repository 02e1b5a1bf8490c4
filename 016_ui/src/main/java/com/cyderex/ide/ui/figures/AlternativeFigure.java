/*
 * Container figure whose only setting is the alternative background color given to its superclass.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.ide.model.IAlternative;

public final class AlternativeFigure extends AbstractWebGridableContainerFigure<IAlternative> {
	public AlternativeFigure() {
		super(WebMLFigureConstants.ALTERNATIVE_BG_COLOR);
	}
}
