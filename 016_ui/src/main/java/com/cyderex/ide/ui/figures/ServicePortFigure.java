/*
 * Gridable container figure for a service port, drawn with the service background colour.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.ide.model.IServicePort;

public final class ServicePortFigure extends AbstractWebGridableContainerFigure<IServicePort> {

	public ServicePortFigure() {
		super(WebMLFigureConstants.SERVICE_BG_COLOR);
	}
}
