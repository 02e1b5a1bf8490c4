/*
 * Groups child commands into one undoable step. execute and redo run the children in insertion
 * order, undo runs them backwards, and each of the three ends with the finalUpdate hook.
 */
package com.cyderex.ide.xsd.ui.commands;

import java.util.ArrayList;
import java.util.List;

public class CompositeCommand implements ICommand {

	private List<ICommand> commands = new ArrayList<>();

	public void addCommand(ICommand command) {
		commands.add(command);
	}

	/**
	 * After the children are disposed, the list is set to null, so the composite must not be
	 * executed, undone or extended after dispose.
	 */
	public void dispose() {
		for (ICommand command : commands) {
			command.dispose();
		}
		commands.clear();
		commands = null;
	}

	public void execute() {
		for (ICommand command : commands) {
			command.execute();
		}
		finalUpdate();
	}

	public void redo() {
		for (ICommand command : commands) {
			command.redo();
		}
		finalUpdate();
	}

	/**
	 * Children are undone in the reverse of the order they were executed.
	 */
	public void undo() {
		for (int i = commands.size() - 1; i >= 0; i--) {
			commands.get(i).undo();
		}
		finalUpdate();
	}

	/**
	 * Hook that runs once after all children have executed, redone or undone; subclasses override
	 * it for work that must follow the whole group.
	 */
	public void finalUpdate() {
		// do nothing
	}

	public boolean isEmpty() {
		return commands.isEmpty();
	}

}
