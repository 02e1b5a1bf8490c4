/*
 * Copies the clipboard's resources, or when there are none its file system paths, into a single
 * container chosen from the selection, using the workbench's copy operation with the given shell
 * for its dialogs. Enablement depends only on the selection, through target; the clipboard is read
 * only when run is called.
 */
package com.cyderex.commons.mf.ui.explorer.actions;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.CopyFilesAndFoldersOperation;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.part.ResourceTransfer;

/**
 * Pastes the resources (or files) of the clipboard into the selected container (the parent of a
 * selected file).
 */
public class MFExplorerPasteAction extends SelectionListenerAction {

	private final Shell shell;

	private final Clipboard clipboard;

	public MFExplorerPasteAction(Shell shell, Clipboard clipboard) {
		super("&Paste");
		this.shell = shell;
		this.clipboard = clipboard;
	}

	/**
	 * Resolves the destination: a selected folder, project or root is used itself, and a selected
	 * file gives its parent. With zero or several elements selected, or a non-resource element,
	 * the result is null.
	 */
	private IContainer target() {
		IStructuredSelection s = getStructuredSelection();
		Object first = s.size() == 1 ? s.getFirstElement() : null;
		if (first instanceof IContainer) {
			return (IContainer) first;
		}
		return first instanceof IResource ? ((IResource) first).getParent() : null;
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		return super.updateSelection(selection) && target() != null;
	}

	@Override
	public void run() {
		IContainer target = target();
		if (target == null) {
			return;
		}
		// Resources take precedence: when the clipboard holds both resources and paths, as
		// MFExplorerCopyAction writes them, only the resources are copied.
		IResource[] resources = (IResource[]) clipboard.getContents(ResourceTransfer.getInstance());
		CopyFilesAndFoldersOperation op = new CopyFilesAndFoldersOperation(shell);
		if (resources != null && resources.length > 0) {
			op.copyResources(resources, target);
			return;
		}
		// Reached only when the clipboard held no resources or an empty array.
		String[] files = (String[]) clipboard.getContents(FileTransfer.getInstance());
		if (files != null && files.length > 0) {
			op.copyFiles(files, target);
		}
	}
}
