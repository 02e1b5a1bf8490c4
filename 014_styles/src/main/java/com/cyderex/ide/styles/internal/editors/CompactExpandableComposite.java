/*
 * Provides an ExpandableComposite with no title and a compact layout, with no vertical gap above
 * its client, that takes its parent's background and font so it blends into the surrounding panel.
 */
package com.cyderex.ide.styles.internal.editors;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

final class CompactExpandableComposite extends ExpandableComposite {
	
	public CompactExpandableComposite(Composite parent) {
		super(parent, Window.getDefaultOrientation(), ExpandableComposite.NO_TITLE | ExpandableComposite.COMPACT);
		clientVerticalSpacing= 0;
		setBackground(parent.getBackground());
		setFont(parent.getFont());
	}
	
}
