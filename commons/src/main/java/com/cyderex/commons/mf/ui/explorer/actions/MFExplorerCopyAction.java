/*
 * Puts the resources of the current selection on the clipboard in up to three formats at once,
 * then hands the selection to the paste action so it re-evaluates its enablement. Elements that
 * are not resources are dropped by getResources, which both updateSelection and run use, so the
 * action is enabled only when at least one resource is selected. The clipboard and the paste
 * action come from the caller and are shared with it.
 */
package com.cyderex.commons.mf.ui.explorer.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.part.ResourceTransfer;

/**
 * Copies the selected resources to the clipboard (as resources, files and their names), so the
 * paste action can paste them.
 */
public class MFExplorerCopyAction extends SelectionListenerAction {

	private final Shell shell;

	private final Clipboard clipboard;

	private final MFExplorerPasteAction pasteAction;

	public MFExplorerCopyAction(Shell shell, Clipboard clipboard, MFExplorerPasteAction pasteAction) {
		super("&Copy");
		this.shell = shell;
		this.clipboard = clipboard;
		this.pasteAction = pasteAction;
	}

	public Shell getShell() {
		return shell;
	}

	/**
	 * Keeps only the IResource elements, in selection order; for a selection of a project and a
	 * working set group node the list holds just the project.
	 */
	protected List<IResource> getResources(IStructuredSelection selection) {
		List<IResource> list = new ArrayList<IResource>();
		for (Object o : selection.toList()) {
			if (o instanceof IResource) {
				list.add((IResource) o);
			}
		}
		return list;
	}

	/** Whether the selection may be copied at all; any by default. */
	protected boolean isValidSelection(IStructuredSelection selection) {
		return true;
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		// Enabled only when the superclass, a subclass's isValidSelection and the presence of at
		// least one resource all agree; with && the resource scan is skipped once an earlier check
		// fails.
		return super.updateSelection(selection) && isValidSelection(selection) && !getResources(selection).isEmpty();
	}

	@Override
	public void run() {
		List<IResource> resources = getResources(getStructuredSelection());
		// Guards a run made while disabled, so an empty write never replaces the clipboard's
		// existing contents.
		if (resources.isEmpty()) {
			return;
		}
		List<String> paths = new ArrayList<String>();
		StringBuilder names = new StringBuilder();
		for (IResource r : resources) {
			// A resource with no file system location is left out of the path list but still goes
			// into the resource array and the names.
			if (r.getLocation() != null) {
				paths.add(r.getLocation().toOSString());
			}
			// Names are separated by newlines: copying a and b gives the text "a\nb".
			if (names.length() > 0) {
				names.append('\n');
			}
			names.append(r.getName());
		}
		List<Object> data = new ArrayList<Object>();
		List<Transfer> transfers = new ArrayList<Transfer>();
		data.add(resources.toArray(new IResource[resources.size()]));
		transfers.add(ResourceTransfer.getInstance());
		// FileTransfer is added only when there is at least one path, so data and transfers keep
		// the same length and order, as setContents pairs them by index.
		if (!paths.isEmpty()) {
			data.add(paths.toArray(new String[paths.size()]));
			transfers.add(FileTransfer.getInstance());
		}
		data.add(names.toString());
		transfers.add(TextTransfer.getInstance());
		clipboard.setContents(data.toArray(), transfers.toArray(new Transfer[transfers.size()]));
		// Passing the current selection makes the paste action re-run its updateSelection and set
		// its enabled state from it.
		if (pasteAction != null) {
			pasteAction.selectionChanged(getStructuredSelection());
		}
	}
}
