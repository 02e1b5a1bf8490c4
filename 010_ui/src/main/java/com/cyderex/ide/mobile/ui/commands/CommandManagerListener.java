package com.cyderex.ide.mobile.ui.commands;

/**
 * Listener notified when the undo/redo availability changes.
 */
public interface CommandManagerListener {
    /**
     * Set undo enabled.
     *
     * @param undoEnabled the enabled
     */
    public void setUndoEnabled(boolean undoEnabled);

    /**
     * Set redo enabled.
     *
     * @param redoEnabled the enabled
     */
    public void setRedoEnabled(boolean redoEnabled);
}
