package com.cyderex.commons.mf.ui.actions;

import org.eclipse.ui.IWorkbenchPart;

import com.cyderex.commons.mf.ui.commands.PasteCommand;

/** Pastes the elements of one clipboard slot under the selected element. */
public abstract class AbstractPasteAction extends AbstractClipboardAction {

	/** Whether the connections to elements that were not copied are left out. */
	protected final boolean excludeExternalConnections;

	protected final String dataId;

	public AbstractPasteAction(IWorkbenchPart part, boolean excludeExternalConnections) {
		this(part, excludeExternalConnections, ClipboardManager.DEFAULT_DATA_ID);
	}

	public AbstractPasteAction(IWorkbenchPart part, boolean excludeExternalConnections, String dataId) {
		super(part);
		this.excludeExternalConnections = excludeExternalConnections;
		this.dataId = dataId;
	}

	@Override
	protected boolean doCalculateEnabled(ClipboardManager manager) {
		return manager.canPaste(dataId);
	}

	/** Pastes the slot's elements; the command run, null if nothing was pasted. */
	protected PasteCommand executeCommand(String dataId) {
		ClipboardManager manager = getClipboardManager();
		if (manager == null || !manager.canPaste(dataId)) {
			return null;
		}
		return manager.paste(getEditPartViewer(), getWorkbenchPart().getSite().getShell(), excludeExternalConnections,
				null, dataId);
	}

	@Override
	public void run() {
		updateClipboardManager();
		executeCommand(dataId);
	}
}
