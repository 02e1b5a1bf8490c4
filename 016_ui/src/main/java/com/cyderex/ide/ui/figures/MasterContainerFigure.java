package com.cyderex.ide.ui.figures;

import com.cyderex.ide.model.IMasterContainer;

/**
 * The master container figure.
 */
public final class MasterContainerFigure extends AbstractWebGridableContainerFigure<IMasterContainer> {

	/**
	 * Creates a new master container figure.
	 */
	public MasterContainerFigure() {
		// The background color is fixed and passed to the gridable container base.
		super(WebMLFigureConstants.MASTER_CONTAINER_BG_COLOR);
	}
}
