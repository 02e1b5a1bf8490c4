/*
 * Collects an optional text, image, wrapping flag and style bits, then build creates a label under
 * the parent in the parent's font.
 */
package com.cyderex.commons.eclipse.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** Builds a label in the parent's font. */
public class LabelBuilder {

	private String text;
	private Image image;
	private boolean wrap;
	private int style = SWT.NONE;

	public LabelBuilder text(String text) {
		this.text = text;
		return this;
	}

	public LabelBuilder image(Image image) {
		this.image = image;
		return this;
	}

	public LabelBuilder wrap(boolean wrap) {
		this.wrap = wrap;
		return this;
	}

	public LabelBuilder style(int style) {
		this.style = style;
		return this;
	}

	public Label build(Composite parent) {
		// wrap is ORed onto style, so SWT.WRAP passed in style also wraps even when wrap is false.
		Label label = new Label(parent, style | (wrap ? SWT.WRAP : SWT.NONE));
		label.setFont(parent.getFont());
		// Values never set are left at the label's defaults; when both are set, the text is
		// applied after the image.
		if (image != null) {
			label.setImage(image);
		}
		if (text != null) {
			label.setText(text);
		}
		return label;
	}
}
