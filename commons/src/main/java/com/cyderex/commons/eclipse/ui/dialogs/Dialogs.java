package com.cyderex.commons.eclipse.ui.dialogs;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.plugin.AbstractUIPlugin;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.eclipse.ui.widgets.Controls;

public class Dialogs {

	/** Default size of a list, table or tree in a dialog, in characters. */
	public static final int DEFAULT_VIEWER_WIDTH_CHARS = 60;
	public static final int DEFAULT_VIEWER_HEIGHT_CHARS = 15;

	private static final IDialogSettings FALLBACK_SETTINGS = new DialogSettings("Workbench");

	protected Dialogs() {
	}

	/**
	 * The plug-in's dialog settings section of that name, created when missing. Without a
	 * running plug-in, a section kept in memory for the session.
	 */
	public static IDialogSettings getDialogSettings(AbstractUIPlugin plugin, String sectionName) {
		IDialogSettings settings = plugin != null ? plugin.getDialogSettings() : FALLBACK_SETTINGS;
		synchronized (settings) {
			IDialogSettings section = settings.getSection(sectionName);
			if (section == null) {
				section = settings.addNewSection(sectionName);
			}
			return section;
		}
	}

	/** The pixel size of columns x rows characters in the control's font. */
	public static Point charsToPixels(Control control, int columns, int rows) {
		GC gc = new GC(control);
		try {
			gc.setFont(control.getFont());
			FontMetrics metrics = gc.getFontMetrics();
			return new Point((int) Math.round(metrics.getAverageCharacterWidth() * columns), metrics.getHeight() * rows);
		} finally {
			gc.dispose();
		}
	}

	/** The size hint of a viewer's control in a dialog. */
	public static Point defaultSize(Viewer viewer) {
		return charsToPixels(viewer.getControl(), DEFAULT_VIEWER_WIDTH_CHARS, DEFAULT_VIEWER_HEIGHT_CHARS);
	}

	/** Two panels side by side, the left one taking firstPercent of the width. */
	public static ImmutablePair<Composite, Composite> createHorizontalSplit(Composite parent, int firstPercent,
			int sashStyle, int panelStyle) {
		return Controls.createSplit(parent, false, firstPercent, sashStyle, panelStyle);
	}

	/** Two panels one above the other, the top one taking firstPercent of the height. */
	public static ImmutablePair<Composite, Composite> createVerticalSplit(Composite parent, int firstPercent,
			int sashStyle, int panelStyle) {
		return Controls.createSplit(parent, true, firstPercent, sashStyle, panelStyle);
	}
}
