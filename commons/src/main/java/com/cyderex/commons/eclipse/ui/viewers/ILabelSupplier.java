package com.cyderex.commons.eclipse.ui.viewers;

import org.eclipse.swt.graphics.Image;

/** Text and image of the elements of one type. */
public interface ILabelSupplier<T> {

	String getText(T element);

	Image getImage(T element);
}
