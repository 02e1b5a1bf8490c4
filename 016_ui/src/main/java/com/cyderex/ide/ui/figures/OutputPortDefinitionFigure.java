/*
 * Output port definition figure whose only customisation is passing the graph output port
 * definition image to its superclass.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.ui.WebMLImages;

/**
 * Represents Output Port Definition.
 */
public final class OutputPortDefinitionFigure extends
		AbstractOutputPortDefinitionFigure<IOutputPortDefinition> {

	public OutputPortDefinitionFigure() {
		super(WebMLImages.GRAPH_OUTPUT_PORT_DEFINITION.get());
	}
}
