/*
 * Collects an optional text and tool tip, then build creates a Hyperlink under the parent with its
 * font and background, the display's hyperlink colour and underlining. build can be called again
 * to make more links with the same settings.
 */
package com.cyderex.commons.eclipse.ui.widgets;

import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Hyperlink;

/** Builds an underlined hyperlink, with the parent's font and background. */
public class HyperlinkBuilder {

	private String text;
	private String toolTip;

	public HyperlinkBuilder text(String text) {
		this.text = text;
		return this;
	}

	public HyperlinkBuilder toolTip(String toolTip) {
		this.toolTip = toolTip;
		return this;
	}

	public Hyperlink build(Composite parent) {
		Hyperlink link = new Hyperlink(parent, SWT.NONE);
		link.setFont(parent.getFont());
		link.setBackground(parent.getBackground());
		link.setForeground(JFaceColors.getHyperlinkText(parent.getDisplay()));
		link.setUnderlined(true);
		// A text or tool tip that was never set leaves the widget's default.
		if (text != null) {
			link.setText(text);
		}
		if (toolTip != null) {
			link.setToolTipText(toolTip);
		}
		return link;
	}
}
