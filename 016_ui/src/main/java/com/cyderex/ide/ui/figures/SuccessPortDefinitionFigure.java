/*
 * Draws the success port definition using the graph success-port image.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.ide.model.ISuccessPortDefinition;
import com.cyderex.ide.ui.WebMLImages;

public final class SuccessPortDefinitionFigure extends AbstractOutputPortDefinitionFigure<ISuccessPortDefinition> {
	
	public SuccessPortDefinitionFigure() {
		super(WebMLImages.GRAPH_SUCCESS_PORT_DEFINITION.get());
	}
	
}
