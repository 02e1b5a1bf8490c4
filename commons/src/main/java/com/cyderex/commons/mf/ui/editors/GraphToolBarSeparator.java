package com.cyderex.commons.mf.ui.editors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** A separator line between groups of buttons of a graph editor's top tool bar (grid layout). */
public class GraphToolBarSeparator {

	private final Label label;

	/**
	 * @param vertical a vertical line (between buttons of a row)
	 * @param size the length of the line
	 * @param horizontalSpan the grid columns it takes
	 * @param margin the space on each side
	 * @param grab whether it takes the free space of the row
	 */
	public GraphToolBarSeparator(Composite parent, boolean vertical, int size, int horizontalSpan, int margin,
			boolean grab) {
		label = new Label(parent, SWT.SEPARATOR | (vertical ? SWT.VERTICAL : SWT.HORIZONTAL));
		GridData data = new GridData(SWT.CENTER, SWT.CENTER, grab, false, Math.max(1, horizontalSpan), 1);
		if (vertical) {
			data.heightHint = size;
			data.horizontalIndent = margin;
		} else {
			data.widthHint = size;
			data.verticalIndent = margin;
		}
		label.setLayoutData(data);
	}

	public Label getControl() {
		return label;
	}
}
