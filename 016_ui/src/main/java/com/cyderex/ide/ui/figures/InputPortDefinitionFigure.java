/*
 * Input port definition figure; it reuses the shared port definition base and passes in only the
 * input port definition graph image.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.ui.WebMLImages;

/**
 * A figure for an {@link IInputPortDefinition}.
 * 
 */
public final class InputPortDefinitionFigure extends
		AbstractPortDefinitionFigure<IInputPortDefinition>
		implements IInputPortDefinitionFigure {

	public InputPortDefinitionFigure() {
		super(WebMLImages.get(WebMLImages.Key.GRAPH_INPUT_PORT_DEFINITION));
	}

}
