package com.cyderex.ide.ui.viewers;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The log tree table making the items of the rows only when they come into sight, for long logs.
 */
public final class WRLogTreeTableVirtualViewer extends AbstractWRLogTreeTableViewer {

	public WRLogTreeTableVirtualViewer(Composite parent) {
		super(parent, SWT.VIRTUAL);
	}
}
