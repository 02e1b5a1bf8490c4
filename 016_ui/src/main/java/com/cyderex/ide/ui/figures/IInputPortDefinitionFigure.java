package com.cyderex.ide.ui.figures;

/**
 * Common IFigure interface for InputPortDefinition figures.
 * 
 */
public interface IInputPortDefinitionFigure extends IPortDefinitionFigure {

	/**
	 * In case the port is alone (lonely) its input side is attached to this
	 * fixed x position.
	 */
	final static int INPUT_PORT_DEFINITION_ALONE_X = 0;

	/**
	 * Approx. max precomputed width of the figure for the input port definition
	 * figure (depend on the figure implementation)
	 */
	final static int MAX_X = 25;
}
