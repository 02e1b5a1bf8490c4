package com.cyderex.commons.mf.ui.tools;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.PanningSelectionTool;
import org.eclipse.swt.events.KeyEvent;

/** The selection tool of the graph editors; an editor's handler may take over clicks and keys. */
public class MFPanningSelectionTool extends PanningSelectionTool {

	/** Editor-specific handling of the selection tool's input. */
	public interface MFSelectionToolHandler {

		/** true when the click on the part was handled. */
		boolean handleButtonDown(GraphicalEditPart gpart);

		/** Whether the space bar starts panning; null for the default. */
		Boolean acceptSpaceBar(KeyEvent e);

		/** true when the key was handled. */
		boolean handleKeyDown(KeyEvent e);
	}

	private final MFSelectionToolHandler handler;

	public MFPanningSelectionTool(MFSelectionToolHandler handler) {
		this.handler = handler;
	}

	@Override
	protected boolean handleButtonDown(int button) {
		if (handler != null && button == 1) {
			EditPart part = getTargetEditPart();
			if (part instanceof GraphicalEditPart && handler.handleButtonDown((GraphicalEditPart) part)) {
				return true;
			}
		}
		return super.handleButtonDown(button);
	}

	@Override
	protected boolean handleKeyDown(KeyEvent e) {
		if (handler != null) {
			if (e.character == ' ') {
				Boolean accept = handler.acceptSpaceBar(e);
				if (accept != null && !accept.booleanValue()) {
					return false;
				}
			}
			if (handler.handleKeyDown(e)) {
				return true;
			}
		}
		return super.handleKeyDown(e);
	}
}
