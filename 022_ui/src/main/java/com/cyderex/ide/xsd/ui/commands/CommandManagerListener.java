/*
 * Callback through which CommandManager reports whether undo and redo are currently possible.
 */
package com.cyderex.ide.xsd.ui.commands;

public interface CommandManagerListener {
	
	void setUndoEnabled(boolean enabled);
	void setRedoEnabled(boolean enabled);
}
