package com.cyderex.commons.eclipse.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import com.cyderex.commons.eclipse.ui.widgets.Displays;

/**
 * Access to the active parts of the running workbench. Every getter answers null when there is
 * no workbench, no active window or nothing active, instead of throwing.
 */
public class Workbenches {

	protected Workbenches() {
	}

	public static IWorkbench getWorkbench() {
		return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench() : null;
	}

	public static IWorkbenchWindow getActiveWindow() {
		IWorkbench workbench = getWorkbench();
		if (workbench == null) {
			return null;
		}
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		// outside the UI thread there is no active window: the first one (no wait on the UI thread,
		// whose callers may hold the locks of the model the caller is in)
		if (window == null && workbench.getWorkbenchWindowCount() > 0) {
			window = workbench.getWorkbenchWindows()[0];
		}
		return window;
	}

	public static IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = getActiveWindow();
		return window != null ? window.getActivePage() : null;
	}

	public static IWorkbenchPart getActivePart() {
		IWorkbenchPage page = getActivePage();
		return page != null ? page.getActivePart() : null;
	}

	public static IEditorPart getActiveEditor() {
		IWorkbenchPage page = getActivePage();
		return page != null ? page.getActiveEditor() : null;
	}

	/** The shell of the active window, else the display's active shell (may be null). */
	public static Shell getActiveShell() {
		IWorkbenchWindow window = getActiveWindow();
		if (window != null && window.getShell() != null && !window.getShell().isDisposed()) {
			return window.getShell();
		}
		Display display = Displays.getDisplay();
		if (Display.getCurrent() == display) {
			return display.getActiveShell();
		}
		final Shell[] shell = new Shell[1];
		display.syncExec(() -> shell[0] = display.getActiveShell());
		return shell[0];
	}

	public static IViewPart showAndActivateView(String viewId) throws PartInitException {
		IWorkbenchPage page = getActivePage();
		if (page == null) {
			return null;
		}
		return page.showView(viewId, null, IWorkbenchPage.VIEW_ACTIVATE);
	}
}
