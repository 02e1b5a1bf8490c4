package com.cyderex.ide.ui.viewers;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The log tree table making the items of all its rows.
 */
public final class WRLogTreeTableViewer extends AbstractWRLogTreeTableViewer {

	public WRLogTreeTableViewer(Composite parent) {
		super(parent, SWT.NONE);
	}
}
