package com.cyderex.ide.ui.jobs.modeldoc;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * The fonts of the documentation diagrams: the system font's family at a given height, made once
 * per height (they live as long as the display).
 */
final class FontManager {

	private static final Map<Integer, Font> FONTS = new HashMap<Integer, Font>();

	private FontManager() {
	}

	static synchronized Font getFont(int height) {
		Font font = FONTS.get(height);
		if (font == null || font.isDisposed()) {
			Display display = Display.getDefault();
			FontData system = display.getSystemFont().getFontData()[0];
			font = new Font(display, system.getName(), height, SWT.NORMAL);
			FONTS.put(height, font);
		}
		return font;
	}
}
