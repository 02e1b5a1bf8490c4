/*
 * A section row holding a bold title and a horizontal line. It replaces the usual
 * label-and-control creation with its own, edits nothing and ignores refreshes.
 */
package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A titled separator line spanning the whole row of a section grid.
 */
public class SeparatorPropertyItem extends AbstractMFPropertyItem {

	public SeparatorPropertyItem(String labelText) {
		super(labelText, 0);
	}

	@Override
	public void createControls(Composite parent, MFPropertySection propSection) {
		this.propSection = propSection;
		// The row spans every column of a grid parent so the line runs across the whole section; a
		// parent without a GridLayout, or with 0 columns, gives a span of 1.
		int span = parent.getLayout() instanceof GridLayout ? ((GridLayout) parent.getLayout()).numColumns : 1;
		Composite row = propSection.getWidgetFactory().createComposite(parent);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 2;
		row.setLayout(layout);
		row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, Math.max(1, span), 1));
		label = propSection.getWidgetFactory().createLabel(row, getLabelText());
		label.setFont(org.eclipse.jface.resource.JFaceResources.getBannerFont());
		Label line = propSection.getWidgetFactory().createSeparator(row, SWT.HORIZONTAL);
		line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The row is kept as ctrl so setVisible hides the whole separator, title included.
		ctrl = row;
	}

	@Override
	protected Control createPropertyControl(Composite parent, MFPropertySection propSection) {
		return null;
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
	}

	/** Shows or hides the separator. */
	public void setVisible(boolean visible) {
		if (ctrl != null && !ctrl.isDisposed()) {
			ctrl.setVisible(visible);
			// Excluding the hidden row from the grid frees its space instead of leaving a blank
			// gap once the parent is laid out again.
			if (ctrl.getLayoutData() instanceof GridData) {
				((GridData) ctrl.getLayoutData()).exclude = !visible;
			}
		}
	}
}
