package com.cyderex.commons.mf.ui;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * The command stack of a model's edit domain. executeAndMerge runs a command so that it is undone
 * together with the commands merged before it: consecutive merged commands form one undo step, until a save.
 */
public class MFCommandStack extends CommandStack {

	/** The undo step that executeAndMerge keeps adding to while it is on top of the stack and not saved. */
	private static final class MergedCommand extends CompoundCommand {

		MergedCommand(Command first) {
			super(first.getLabel());
			add(first);
		}

		@Override
		public void execute() {
			// only the first command still has to run: the others were run when merged
			((Command) getCommands().get(0)).execute();
		}
	}

	public void executeAndMerge(Command command) {
		if (command == null || !command.canExecute()) {
			return;
		}
		Command top = getUndoCommand();
		// a step that was saved stays as it was saved: the command starts a new one
		if (top instanceof MergedCommand && !canRedo() && isDirty()) {
			notifyListeners(command, PRE_EXECUTE);
			command.execute();
			((MergedCommand) top).add(command);
			notifyListeners(command, POST_EXECUTE);
			notifyListeners();
		} else {
			execute(new MergedCommand(command));
		}
	}
}
