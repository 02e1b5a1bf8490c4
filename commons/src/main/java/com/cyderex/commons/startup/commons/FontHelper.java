package com.cyderex.commons.startup.commons;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

/**
 * The fonts of the editors' figures and dialogs, derived from the platform's dialog font and made
 * on the display thread when this class is first used.
 */
public final class FontHelper {

	public static final Font BASE_FONT = JFaceResources.getDialogFont();
	public static final Font BOLD_FONT = derive(SWT.BOLD, 0);
	public static final Font ITALIC_FONT = derive(SWT.ITALIC, 0);
	public static final Font BOLD_ITALIC_FONT = derive(SWT.BOLD | SWT.ITALIC, 0);
	/** The text inside the figures of the graph editors, a point smaller. */
	public static final Font CONTENT_FIGURE_FONT = derive(SWT.NORMAL, -1);
	/** The code shown in flow figures: the platform's text (monospace) font. */
	public static final Font FLOW_CODE_FONT = JFaceResources.getTextFont();
	public static final Font GRAPH_TOOL_BAR_ENTRY_BUTTON_FONT = derive(SWT.NORMAL, -1);

	private FontHelper() {
	}

	private static Font derive(int style, int deltaHeight) {
		FontDescriptor descriptor = FontDescriptor.createFrom(BASE_FONT).setStyle(style);
		if (deltaHeight != 0) {
			descriptor = descriptor.increaseHeight(deltaHeight);
		}
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		return descriptor.createFont(display);
	}
}
