package com.cyderex.ide.ui.figures;

import com.cyderex.ide.model.IGenericOutputPortDefinition;

import org.eclipse.swt.graphics.Image;

/**
 * Port-definition figure type restricted to output port definitions; it passes the image straight
 * to its superclass.
 */
abstract class AbstractOutputPortDefinitionFigure<E extends IGenericOutputPortDefinition<?>>
		extends AbstractPortDefinitionFigure<E> implements
		IOutputPortDefinitionFigure {

	public AbstractOutputPortDefinitionFigure(Image image) {
		super(image);
	}
}
