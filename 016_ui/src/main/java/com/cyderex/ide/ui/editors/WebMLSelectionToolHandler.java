/*
 * Selection-tool handler bound to one graph editor that takes no action itself: the button-down
 * and key-down hooks return false, and the space-bar query returns null.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.tools.MFPanningSelectionTool;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.events.KeyEvent;

public class WebMLSelectionToolHandler implements MFPanningSelectionTool.MFSelectionToolHandler {

	public final MFGraphEditor graphEditor;

	public WebMLSelectionToolHandler(MFGraphEditor graphEditor) {
		super();
		this.graphEditor = graphEditor;
		// The field is assigned before this check, but a null editor still makes construction fail
		// with NullPointerException.
		Preconditions.checkNotNull(graphEditor);
	}

	@Override
	public boolean handleButtonDown(GraphicalEditPart gpart) {
		return false;
	}

	@Override
	public Boolean acceptSpaceBar(KeyEvent e) {
		return null;
	}

	@Override
	public boolean handleKeyDown(KeyEvent e) {
		return false;
	}

}
