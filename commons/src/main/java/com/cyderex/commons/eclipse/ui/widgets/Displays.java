package com.cyderex.commons.eclipse.ui.widgets;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class Displays {

	protected Displays() {
	}

	/** The display of the current thread, else the workbench's, else the default one. */
	public static Display getDisplay() {
		Display display = Display.getCurrent();
		if (display != null) {
			return display;
		}
		if (PlatformUI.isWorkbenchRunning()) {
			return PlatformUI.getWorkbench().getDisplay();
		}
		return Display.getDefault();
	}
}
