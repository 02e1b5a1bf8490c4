package com.cyderex.commons.mf.ui.actions;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.ui.IWorkbenchPart;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

/**
 * "Add <connection>" of the context menu: activates the palette's connection tool of that name,
 * so the next clicks choose the source and the target; canJoin tells which pairs are allowed.
 */
public abstract class AbstractConnectionAction extends LazySelectionAction {

	private final String connectionLabel;

	public AbstractConnectionAction(IWorkbenchPart part, String connectionLabel) {
		super(part);
		this.connectionLabel = connectionLabel;
	}

	public String getConnectionLabel() {
		return connectionLabel;
	}

	/** Whether a connection may go from source to target. */
	public abstract boolean canJoin(IMFElement source, IMFElement target);

	/** The selected element the connection would start from. */
	protected IMFElement retrieveSelectedSourceElement() {
		List<?> selection = getSelectedObjects();
		if (selection == null || selection.size() != 1 || !(selection.get(0) instanceof EditPart)) {
			return null;
		}
		Object model = ((EditPart) selection.get(0)).getModel();
		return model instanceof IMFElement ? (IMFElement) model : null;
	}

	@Override
	protected boolean calculateEnabled() {
		return retrieveSelectedSourceElement() != null && getWorkbenchPart() instanceof MFGraphEditor;
	}

	@Override
	public void run() {
		MFGraphEditor editor = (MFGraphEditor) getWorkbenchPart();
		PaletteViewer paletteViewer = editor.getEditDomain() == null ? null : editor.getEditDomain().getPaletteViewer();
		ToolEntry entry = paletteViewer == null ? null : find(paletteViewer.getPaletteRoot());
		if (entry != null) {
			paletteViewer.setActiveTool(entry);
		}
	}

	ToolEntry find(PaletteContainer container) {
		for (Object child : container.getChildren()) {
			if (child instanceof ToolEntry && connectionLabel.equals(((ToolEntry) child).getLabel())) {
				return (ToolEntry) child;
			}
			if (child instanceof PaletteContainer) {
				ToolEntry entry = find((PaletteContainer) child);
				if (entry != null) {
					return entry;
				}
			}
		}
		return null;
	}
}
