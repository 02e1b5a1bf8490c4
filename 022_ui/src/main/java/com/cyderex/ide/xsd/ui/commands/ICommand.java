/*
 * Contract for a reversible action used by CommandManager and CompositeCommand; dispose is called
 * when the action leaves history.
 */
package com.cyderex.ide.xsd.ui.commands;

public interface ICommand {
	
	void execute();
	void undo();
	void redo();
	void dispose();

}
