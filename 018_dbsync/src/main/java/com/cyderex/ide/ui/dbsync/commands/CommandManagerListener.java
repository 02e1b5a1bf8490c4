/*
 * Told by CommandManager whether undo and redo are available after each change.
 */
package com.cyderex.ide.ui.dbsync.commands;

public interface CommandManagerListener {

	void setUndoEnabled( boolean enabled );
	void setRedoEnabled( boolean enabled );
}
