/*
 * Keeps two stacks of commands, newest first, and moves a command between them on undo and redo.
 * Executing a new command drops and disposes the redo history. After each stack change, listeners
 * are told the redo and then the undo availability.
 */
package com.cyderex.ide.ui.dbsync.commands;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CommandManager {

	protected List<CommandManagerListener> listeners;
	protected LinkedList<ICommand> undoCommands;
	protected LinkedList<ICommand> redoCommands;

	public CommandManager() {
		listeners = new ArrayList<CommandManagerListener>();
		undoCommands = new LinkedList<ICommand>();
		redoCommands = new LinkedList<ICommand>();
	}

	/**
	 * 
	 * @throws java.util.NoSuchElementException
	 */
	public void undo() {
		// Throws NoSuchElementException on an empty stack; listeners hear the new state before the
		// command's undo runs.
		ICommand command = undoCommands.removeFirst();
		redoCommands.addFirst( command );
		refreshUndoRedoEnable();
		command.undo();
	}

	/**
	 * 
	 * @throws java.util.NoSuchElementException
	 */
	public void redo() {
		ICommand command = redoCommands.removeFirst();
		undoCommands.addFirst( command );
		refreshUndoRedoEnable();
		command.redo();
	}

	/**
	 * Disposes every recorded command in both stacks.
	 */
	public void clear() {
		clearRedoStack();
		clearUndoStack();
		refreshUndoRedoEnable();
	}
	
	public void clearRedoHistory() {
		clearRedoStack();
		refreshUndoRedoEnable();
	}

	public void executeCommand( ICommand command ) {
		// Runs first: if execute throws, nothing is recorded and the redo history stays.
		command.execute();
		clearRedoStack();
		undoCommands.addFirst( command );
		refreshUndoRedoEnable();
	}

	public boolean isUndoEnabled() {
		return !undoCommands.isEmpty();
	}

	public boolean isRedoEnabled() {
		return !redoCommands.isEmpty();
	}

	public void addListener( CommandManagerListener listener ) {
		listeners.add( listener );
	}

	/**
	 * Removes a listener registered with addListener; both work on the same list.
	 */
	public void removeStateListener( CommandManagerListener listener ) {
		listeners.remove( listener );
	}

	protected void fireUndoEnabled( boolean enabled ) {
		if( listeners == null )
			return;
		for( CommandManagerListener listener : listeners ) {
			listener.setUndoEnabled( enabled );
		}
	}

	protected void fireRedoEnabled( boolean enabled ) {
		if( listeners == null )
			return;
		for( CommandManagerListener listener : listeners ) {
			listener.setRedoEnabled( enabled );
		}
	}

	protected void refreshUndoRedoEnable() {
		fireRedoEnabled( isRedoEnabled() );
		fireUndoEnabled( isUndoEnabled() );
	}

	/**
	 * Each dropped command is disposed, so it must not be used afterwards.
	 */
	protected void clearRedoStack() {
		Iterator<ICommand> enu = redoCommands.iterator();
		while( enu.hasNext() ) {
			enu.next().dispose();
		}
		redoCommands.clear();
	}

	protected void clearUndoStack() {
		Iterator<ICommand> enu = undoCommands.iterator();
		while( enu.hasNext() ) {
			enu.next().dispose();
		}
		undoCommands.clear();
	}
}
