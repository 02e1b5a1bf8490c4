/*
 * Opens a style page in the default text editor of the active workbench page. It uses the
 * workspace file when there is one and otherwise wraps the file-system file in a
 * StylePageEditorInput.
 */
package com.cyderex.ide.styles.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStylePage;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class StylePageEditor {

	public static void openStylePage(IStylePage stylePage) {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();

		// Without an active page there is nowhere to open the editor, so the call does nothing.
		if (page == null) {
			return;
		}
		if (stylePage.getWorkspaceFile() != null) {
			try {
				IDE.openEditor(page, stylePage.getWorkspaceFile(),
						"org.eclipse.ui.DefaultTextEditor");
			} catch (PartInitException e) {
				// Failures are logged with the page name instead of being thrown to the caller.
				Logs.logError(e, "Unable to open the editor for the style page: "
						+ stylePage.getName(), StylesPlugin.getDefault().getBundle());
			}
		} else if (stylePage.getFileSystemFile() != null) {
			try {
				IDE.openEditor(page, new StylePageEditorInput(stylePage),
						"org.eclipse.ui.DefaultTextEditor");
			} catch (PartInitException e) {
				Logs.logError(e, "Unable to open the editor for the style page: "
						+ stylePage.getName(), StylesPlugin.getDefault().getBundle());
			}
		}
	}
}
