/*
 * Creates a "Screenshots:" caption and an image hyperlink in a caller's composite and shows or
 * hides them together.
 */
package com.cyderex.ide.store.ui.editors;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

final class ScreenshotsPart {

	private FormToolkit toolkit;

	private Label label;

	private ImageHyperlink link;

	ScreenshotsPart(FormToolkit toolkit) {
		this.toolkit = toolkit;
	}

	/**
	 * Must run before getLink or setVisible, which otherwise read null fields; link clicks go to
	 * the caller's listener.
	 */
	void addControls(Composite parent, IHyperlinkListener listener) {
		label = toolkit.createLabel(parent, "Screenshots:", SWT.LEFT);
		label.setForeground(toolkit.getColors().getColor(
				IFormColors.TITLE));
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER)
				.grab(false, false).applyTo(label);

		link = toolkit
				.createImageHyperlink(parent, SWT.NONE);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER)
				.grab(true, true).applyTo(link);
		link.addHyperlinkListener(listener);
	}

	ImageHyperlink getLink() {
		return link;
	}

	void setVisible(boolean visible) {
		label.setVisible(visible);
		link.setVisible(visible);
	}

}
