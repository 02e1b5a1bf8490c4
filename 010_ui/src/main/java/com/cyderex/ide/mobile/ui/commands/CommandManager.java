package com.cyderex.ide.mobile.ui.commands;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the undo and redo stacks of executed commands.
 */
public class CommandManager {

    protected List<CommandManagerListener> listeners = new ArrayList<CommandManagerListener>();
    protected LinkedList<ICommand> undoCommands = new LinkedList<ICommand>();
    protected LinkedList<ICommand> redoCommands = new LinkedList<ICommand>();

    /**
     * Undo the last executed command
     */
    public void undo() {
        // Commands sit at the head of each list, so the first element is the most recent.
        // removeFirst throws NoSuchElementException on an empty stack, so callers check
        // isUndoEnabled first.
        ICommand command = undoCommands.removeFirst();
        redoCommands.addFirst(command);
        // The command is moved and listeners are told before it runs, so if command.undo() throws,
        // it still sits on the redo stack.
        refreshUndoRedoEnable();
        command.undo();
    }

    /**
     * Redo the last undo command
     */
    public void redo() {
        // Mirrors undo: this throws on an empty redo stack, and the command is moved before it
        // runs.
        ICommand command = redoCommands.removeFirst();
        undoCommands.addFirst(command);
        refreshUndoRedoEnable();
        command.redo();
    }

    /**
     * This method will remove all the commands from the undo/redo stack
     */
    public void clear() {
        clearRedoStack();
        clearUndoStack();
        refreshUndoRedoEnable();
    }

    /**
     * Clear the redo history stack
     */
    public void clearRedoHistory() {
        clearRedoStack();
        refreshUndoRedoEnable();
    }

    /**
     * This method will execute the given command and add it to the undo stack
     * @param command 
     */
    public void executeCommand(ICommand command) {
        // Execute runs first, so a command that throws is never recorded and the redo stack is
        // kept.
        command.execute();
        // clear the redo stack before add the command to the undo stack
        clearRedoStack();
        undoCommands.addFirst(command);
        refreshUndoRedoEnable();
    }

    @SuppressWarnings({"JavaDoc"})
    public boolean isUndoEnabled() {
        return !undoCommands.isEmpty();
    }

    @SuppressWarnings({"JavaDoc"})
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
        if (listeners == null) {
            return;
        }
        for (CommandManagerListener listener : listeners) {
            listener.setUndoEnabled(enabled);
        }
    }

    protected void fireRedoEnabled(boolean enabled) {
        if (listeners == null) {
            return;
        }
        for (CommandManagerListener listener : listeners) {
            listener.setRedoEnabled(enabled);
        }
    }

    /**
     * Both states are fired on every change, even when unchanged, redo before undo.
     */
    protected void refreshUndoRedoEnable() {
        fireRedoEnabled(isRedoEnabled());
        fireUndoEnabled(isUndoEnabled());
    }

    /**
     * Redo commands are disposed, not just dropped, because after a new command they can never be
     * replayed.
     */
    protected void clearRedoStack() {
        for (Iterator<ICommand> enu = redoCommands.iterator(); enu.hasNext(); ) {
            // notify the command about the wipe
            enu.next().dispose();
        }
        redoCommands.clear();
    }

    protected void clearUndoStack() {
        for (Iterator<ICommand> enu = undoCommands.iterator(); enu.hasNext(); ) {
            // notify the command about the wipe
            enu.next().dispose();
        }
        undoCommands.clear();
    }

}
