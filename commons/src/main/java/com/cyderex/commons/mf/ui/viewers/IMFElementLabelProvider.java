package com.cyderex.commons.mf.ui.viewers;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of the elements of one model kind.
 */
public interface IMFElementLabelProvider extends ILabelProvider {

	/** The width texts are abbreviated to in general. */
	int DEFAULT_ABBREVIATE_WIDTH = 64;

	/** The width texts are abbreviated to in the property sheet. */
	int PROPERTY_ABBREVIATE_WIDTH = 128;

	/** Appends decorations (e.g. qualifiers) to the styled label of element. */
	void decorate(StyledString styledString, Object element);

	/** The name of the kind of the element, e.g. "Domain Class". */
	String getGenericText(Object object);

	/** The image of the kind of the element. */
	Image getGenericImage(Object object);

	/** The ids the element stands for in an idrefs attribute. */
	String getIdRefsValue(Object element);

	/** The id of the model kind, e.g. "webml". */
	String getModelId();

	ILabelProvider getLabelProvider();
}
