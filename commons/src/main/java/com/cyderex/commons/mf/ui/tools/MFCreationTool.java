package com.cyderex.commons.mf.ui.tools;

import org.eclipse.gef.tools.CreationTool;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/** The creation tool of the palettes: shows its prompt in the status line while it is active. */
public class MFCreationTool extends CreationTool {

	private final String message;

	public MFCreationTool(String message) {
		this.message = message;
	}

	@Override
	public void activate() {
		super.activate();
		StatusMessages.show(message);
	}

	@Override
	public void deactivate() {
		StatusMessages.show(null);
		super.deactivate();
	}

	/** The status line of the active editor. */
	static final class StatusMessages {

		private StatusMessages() {
		}

		static void show(String message) {
			if (!PlatformUI.isWorkbenchRunning()) {
				return;
			}
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window == null ? null : window.getActivePage();
			IEditorPart editor = page == null ? null : page.getActiveEditor();
			if (editor != null) {
				editor.getEditorSite().getActionBars().getStatusLineManager().setMessage(message);
			}
		}
	}
}
