/*
 * Adapts a table label provider to plain label use: getText and getImage answer with column 0's
 * text and image, and no column has an image unless getColumnImage is overridden.
 */
package com.cyderex.commons.mf.ui.viewers;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * A table label provider whose row label is its first column.
 */
public abstract class BasicTableLabelProvider extends LabelProvider implements ITableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getText(Object element) {
		return getColumnText(element, 0);
	}

	@Override
	public Image getImage(Object element) {
		return getColumnImage(element, 0);
	}
}
