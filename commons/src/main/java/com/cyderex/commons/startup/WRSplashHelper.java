package com.cyderex.commons.startup;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * Fonts and settings of the splash screen. Fonts are made on the display thread that first asks
 * and live as long as the display.
 */
public final class WRSplashHelper {

	/** Repaints the splash labels every 2 s and prints the startup state (system property). */
	public static final boolean DEBUG = Boolean.getBoolean(WRSplashHelper.class.getName() + ".debug");

	public static final String GET_PASSWORD_URL = "https://www.vendor.example/portal/forgotPassword.do";

	private static final String LABEL_FONT_NAME = "Sans";
	private static final Map<Integer, Font> LABEL_FONTS = new HashMap<Integer, Font>();
	private static Font buildIdFont;
	private static Font linuxFont;

	public static final Font SPLASH_MAC_FONT = new Font(display(), "Lucida Grande", 11, SWT.NORMAL);

	private WRSplashHelper() {
	}

	private static Display display() {
		Display display = Display.getCurrent();
		return display != null ? display : Display.getDefault();
	}

	/** In DEBUG, prints what the start depends on: edition, version, licence service, modes. */
	public static void checkDev() {
		if (!DEBUG && !RunningMode.isRunningFromSources()) {
			return;
		}
		System.err.println("CydeRex start: edition=" + WRUIStartupPlugin.EDITION_ID + " version=" + ProductUtils.VERSION
				+ " build=" + ProductUtils.BUILD_ID + " licensing="
				+ System.getProperty(Engine.LICENSE_SERVICE_URL_PROPERTY, Engine.DEFAULT_LICENSE_SERVICE_URL)
				+ " tests=" + RunningMode.isTestsMode() + " uiTests=" + RunningMode.isUITestsMode() + " fromSources="
				+ RunningMode.isRunningFromSources());
	}

	/**
	 * The biggest bold font, 18 points at most, in which every line of the label fits the width and
	 * all lines the height.
	 */
	public static synchronized Font getSplashLabelsFont(String label, int availableWidth, int availableHeight) {
		String[] lines = label.split("\n");
		Display display = display();
		GC gc = new GC(display);
		try {
			for (int size = 18; size > 6; size--) {
				Font font = getLabelFont(display, size);
				gc.setFont(font);
				int height = 0;
				boolean fits = true;
				for (String line : lines) {
					Point extent = gc.textExtent(line);
					fits &= extent.x <= availableWidth;
					height += extent.y;
				}
				if (fits && height <= availableHeight) {
					return font;
				}
			}
			return getLabelFont(display, 6);
		} finally {
			gc.dispose();
		}
	}

	private static Font getLabelFont(Display display, int size) {
		Font font = LABEL_FONTS.get(size);
		if (font == null) {
			font = new Font(display, LABEL_FONT_NAME, size, SWT.BOLD);
			LABEL_FONTS.put(size, font);
		}
		return font;
	}

	public static synchronized Font getBuildIdSplashFont() {
		if (buildIdFont == null) {
			buildIdFont = new Font(display(), LABEL_FONT_NAME, 8, SWT.NORMAL);
		}
		return buildIdFont;
	}

	/** A 9 point sans font for the splash's fields on Linux, null when the system has none. */
	public static synchronized Font GET_SPLASH_LINUX_FONT() {
		if (linuxFont == null) {
			Display display = display();
			FontData[] fonts = display.getFontList(LABEL_FONT_NAME, true);
			if (fonts == null || fonts.length == 0) {
				return null;
			}
			linuxFont = new Font(display, LABEL_FONT_NAME, 9, SWT.NORMAL);
		}
		return linuxFont;
	}
}
