package com.cyderex.ide.ui.dbsync.commands;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Implements the Composite pattern, playing the role of Composite. Clients use each composite method in an uniform 
 * way. In this case the {@link #addCommand(ICommand)} method is for adding a command to this {@link CompositeCommand} 
 * (a composite object).</p>
 * <p>The {@link #finalUpdate()} method is for <b>performing updates after the commands run</b>. It always runs 
 * during the {@link #execute()}, {@link #redo()} and {@link #undo()} actions.</p>
 */
public class CompositeCommand implements ICommand {
 
	private List<ICommand> commands;
 
	/**
	 * The default constructor
	 */
	public CompositeCommand() {
		commands = new ArrayList<ICommand>();
	}
 
	/**
	 * Adds a command to this composite command
	 * @param command - A valid command
	 */
	public void addCommand( ICommand command ) {
		commands.add( command );
	}
 
	public void dispose() {
		for( ICommand command : commands ) {
			command.dispose();
		}
		commands.clear();
		// After dispose the list is gone, so the composite must not be used again.
		commands = null;
	}
 
	public void execute() {
		for( ICommand command : commands ) {
			command.execute();
		}
		finalUpdate();
	}
 
	public void redo() {
		for( ICommand command : commands ) {
			command.redo();
		}
		finalUpdate();
	}
 
	public void undo() {
		for( int i = commands.size() - 1; i >= 0; i-- ) {
			commands.get( i ).undo();
		}
		finalUpdate();
	}
 
	public boolean isEmpty() {
		return commands.isEmpty();
	}
 
	/**
	 * Performs updates after the commands run
	 */
	public void finalUpdate() {
	}
}
