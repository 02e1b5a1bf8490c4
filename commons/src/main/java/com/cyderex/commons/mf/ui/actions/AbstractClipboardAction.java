package com.cyderex.commons.mf.ui.actions;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.ui.IWorkbenchPart;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

/** Base of copy, cut and paste: works on the clipboard manager of the editor the part belongs to. */
public abstract class AbstractClipboardAction extends LazySelectionAction {

	public AbstractClipboardAction(IWorkbenchPart part) {
		super(part);
	}

	public ClipboardManager getClipboardManager() {
		IWorkbenchPart part = getWorkbenchPart();
		if (part == null) {
			return null;
		}
		Object manager = part.getAdapter(ClipboardManager.class);
		if (manager == null && part instanceof MFGraphEditor && ((MFGraphEditor) part).getMultiEditor() != null) {
			manager = ((MFGraphEditor) part).getMultiEditor().getClipboardManager();
		}
		return (ClipboardManager) manager;
	}

	/** The viewer pasted elements are selected in: the graph editor's, or the multi-editor's active page's. */
	protected EditPartViewer getEditPartViewer() {
		IWorkbenchPart part = getWorkbenchPart();
		MFGraphEditor editor = null;
		if (part instanceof MFGraphEditor) {
			editor = (MFGraphEditor) part;
		} else if (part instanceof MFMultiEditor) {
			editor = ((MFMultiEditor) part).getActiveGraphEditor();
		}
		return editor != null ? editor.getGraphicalViewer() : null;
	}

	/** Hands the current selection (and the context menu's point) to the clipboard manager. */
	protected ClipboardManager updateClipboardManager() {
		update();
		ClipboardManager manager = getClipboardManager();
		if (manager != null) {
			manager.setSelection(getSelection());
			if (getLocation() != null) {
				manager.setCursorLocation(getLocation());
			}
		}
		return manager;
	}

	/** The clipboard actions are global handlers: their selection is read whenever their state is asked for. */
	@Override
	public boolean isEnabled() {
		update();
		return super.isEnabled();
	}

	@Override
	public boolean calculateEnabled() {
		ClipboardManager manager = updateClipboardManager();
		return manager != null && doCalculateEnabled(manager);
	}

	protected abstract boolean doCalculateEnabled(ClipboardManager manager);
}
