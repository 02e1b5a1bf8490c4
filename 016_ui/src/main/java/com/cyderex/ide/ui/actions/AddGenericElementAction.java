package com.cyderex.ide.ui.actions;

import java.util.List;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a model element through a selection command of the given class: the command is created
 * (by its public (String modelId) constructor), given the current selection and the point where
 * the context menu was opened, and run on the part's command stack. The action is enabled when
 * such a command can execute on the selection.
 */
public abstract class AddGenericElementAction extends LazySelectionAction {

	private final Class<? extends SelectionCommand> commandClass;

	public AddGenericElementAction(IWorkbenchPart part, Class<? extends SelectionCommand> commandClass) {
		super(part);
		this.commandClass = commandClass;
	}

	@Override
	protected boolean calculateEnabled() {
		SelectionCommand cmd = prepareCommand();
		return cmd != null && cmd.canExecute();
	}

	@Override
	public void run() {
		SelectionCommand cmd = prepareCommand();
		if (cmd == null || !cmd.canExecute()) {
			return;
		}
		CommandStack commandStack = getWorkbenchPart().getAdapter(CommandStack.class);
		if (commandStack != null) {
			commandStack.execute(cmd);
		} else {
			cmd.execute();
		}
		notifyCommandExecuted(cmd);
	}

	/**
	 * Creates the command and hands it the editor, the selection and the location; null when no
	 * command can be had.
	 */
	private SelectionCommand prepareCommand() {
		SelectionCommand cmd = createSelectionCommand(commandClass);
		if (cmd == null) {
			return null;
		}
		if (getWorkbenchPart() instanceof MFGraphEditor) {
			cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		}
		List<?> selection = getSelection() instanceof IStructuredSelection
				? ((IStructuredSelection) getSelection()).toList() : null;
		cmd.setSelection(selection);
		if (selection != null && !selection.isEmpty() && selection.get(0) instanceof EditPart) {
			cmd.setEditPartViewer(((EditPart) selection.get(0)).getViewer());
		}
		cmd.setLocation(getLocation());
		updateCommand(cmd);
		return cmd;
	}

	/**
	 * Creates a new command of the given class; null (logged) when it can't be created.
	 */
	protected SelectionCommand createSelectionCommand(Class<? extends SelectionCommand> commandClass) {
		try {
			return commandClass.getConstructor(String.class).newInstance("webml");
		} catch (Throwable exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	/**
	 * Hook to adjust the command once it holds the selection and location.
	 */
	protected void updateCommand(SelectionCommand cmd) {
	}

	/**
	 * Hook called after the command ran.
	 */
	protected void notifyCommandExecuted(SelectionCommand cmd) {
	}
}
