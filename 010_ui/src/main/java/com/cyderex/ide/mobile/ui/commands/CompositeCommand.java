package com.cyderex.ide.mobile.ui.commands;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * Used to compose general purpose command.
 * <p/>
 */
public class CompositeCommand implements ICommand {

    private List<ICommand> commands;

    public CompositeCommand() {
        commands = new ArrayList<ICommand>();
    }

    @SuppressWarnings({"JavaDoc"})
    public void addCommand(ICommand command) {
        commands.add(command);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // Children are disposed with the composite. The list is then set to null, so no other
        // method may be called after dispose.
        for (ICommand command : commands) {
            command.dispose();
        }
        commands.clear();
        commands = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() {
        for (ICommand command : commands) {
            command.execute();
        }
        // finalUpdate runs once, after all children, on execute, redo and undo alike. Subclasses
        // override it for a closing step.
        finalUpdate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void redo() {
        for (ICommand command : commands) {
            command.redo();
        }
        finalUpdate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void undo() {
        for (int i = commands.size() - 1; i >= 0; i--) {
            commands.get(i).undo();
        }
        finalUpdate();
    }

    @SuppressWarnings({"JavaDoc"})
    public boolean isEmpty() {
        return commands.isEmpty();
    }

    /**
     * A method that can be used to make at the end of the recipe some final
     * operation, for example on the MFModelElement model that is currently
     * beeing updated.
     */
    public void finalUpdate() {
    }

}
