/*
 * Reversible step run by CommandManager; dispose is called when it leaves history.
 */
package com.cyderex.ide.ui.dbsync.commands;

public interface ICommand {
	public void execute();
	public void undo();
	public void redo();
	public void dispose();
}
