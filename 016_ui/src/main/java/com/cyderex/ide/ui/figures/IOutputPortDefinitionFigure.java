package com.cyderex.ide.ui.figures;

/**
 * Common IFigure interface for OutputPortDefinition figures.
 * 
 */
public interface IOutputPortDefinitionFigure extends IPortDefinitionFigure {

	/**
	 * Arbitrary distance to separate input and output port definition in case
	 * they are rendered side by side.
	 */
	final static int DISTANCE_INPUT_OUTPUT_PORT = 400;
	
	/**
	 * In case the port is alone (lonely) its input side is attached to this
	 * arbitrary fixed x position.
	 */
	final static int OUTPUT_PORT_DEFINITION_ALONE_X = 580;

}
