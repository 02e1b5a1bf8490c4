package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.MFEditDomain;

/**
 * The first page of the Web Project editor (the project's own graph), as the model restructuring
 * actions use it after reopening the editor: its edit domain, whose undo history they flush, and
 * the way back to the project's graph.
 */
public interface WebMLEditor {

	MFEditDomain getEditDomain();

	/** Shows the graph of the project itself, as when the editor opens. */
	void showRootElement();
}
