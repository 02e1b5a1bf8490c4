package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.Button;
import org.eclipse.draw2d.Clickable;
import org.eclipse.swt.graphics.Image;

/** A flat diagram button showing an image or a text. */
public class ImageButton extends Button {

	public ImageButton(Image image) {
		super(image);
		initButton();
	}

	public ImageButton(String text) {
		super(text);
		initButton();
	}

	private void initButton() {
		setStyle(Clickable.STYLE_BUTTON);
		setBorder(null);
		setOpaque(false);
		setRolloverEnabled(true);
	}
}
