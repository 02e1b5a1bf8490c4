/*
 * Keeps two most-recent-first stacks of ICommand objects, one for undo and one for redo, and tells
 * registered listeners whether each stack is non-empty after every change. executeCommand runs a
 * command, pushes it on the undo stack and discards the redo stack. undo and redo move the top
 * command from one stack to the other before running it. Commands dropped from either stack are
 * disposed.
 */
package com.cyderex.ide.xsd.ui.commands;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CommandManager {

	protected List<CommandManagerListener> listeners = new ArrayList<>();
	protected LinkedList<ICommand> undoCommands = new LinkedList<ICommand>();
	protected LinkedList<ICommand> redoCommands = new LinkedList<ICommand>();

	/**
	 * The undo stack must not be empty, or removeFirst throws NoSuchElementException;
	 * isUndoEnabled reports whether a call can succeed. Listeners hear the new enabled states
	 * before the command itself is undone.
	 */
	public void undo() {
		ICommand command = undoCommands.removeFirst();
		redoCommands.addFirst(command);
		refreshUndoRedoEnable();
		command.undo();
	}

	public void redo() {
		ICommand command = redoCommands.removeFirst();
		undoCommands.addFirst(command);
		refreshUndoRedoEnable();
		command.redo();
	}

	public void clear() {
		clearRedoStack();
		clearUndoStack();
		refreshUndoRedoEnable();
	}

	public void clearRedoHistory() {
		clearRedoStack();
		refreshUndoRedoEnable();
	}

	/**
	 * The command runs first, so if execute throws, neither stack changes. Any newly executed
	 * command ends the redo history, and those commands are disposed.
	 */
	public void executeCommand(ICommand command) {
		command.execute();
		clearRedoStack();
		undoCommands.addFirst(command);
		refreshUndoRedoEnable();
	}

	public boolean isUndoEnabled() {
		return !undoCommands.isEmpty();
	}

	public boolean isRedoEnabled() {
		return !redoCommands.isEmpty();
	}

	public void addListener(CommandManagerListener listener) {
		listeners.add(listener);
	}

	public void removeStateListener(CommandManagerListener listener) {
		listeners.remove(listener);
	}

	protected void fireUndoEnabled(boolean enabled) {
		if (listeners == null)
			return;
		for (CommandManagerListener listener : listeners)
			listener.setUndoEnabled(enabled);
	}

	protected void fireRedoEnabled(boolean enabled) {
		if (listeners == null)
			return;
		for (CommandManagerListener listener : listeners)
			listener.setRedoEnabled(enabled);

	}

	protected void refreshUndoRedoEnable() {
		fireRedoEnabled(isRedoEnabled());
		fireUndoEnabled(isUndoEnabled());
	}

	/**
	 * Disposes each discarded command and then empties the list; clearUndoStack does the same for
	 * the undo side.
	 */
	protected void clearRedoStack() {
		for (Iterator<ICommand> enu = redoCommands.iterator(); enu.hasNext();)
			enu.next().dispose();
		redoCommands.clear();
	}

	protected void clearUndoStack() {
		for (Iterator<ICommand> enu = undoCommands.iterator(); enu.hasNext();)
			enu.next().dispose();
		undoCommands.clear();
	}

}
