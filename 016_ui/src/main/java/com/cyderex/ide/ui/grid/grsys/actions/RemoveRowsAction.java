/*
 * Removes the selected grid rows with the command from the inherited row selection handle and runs
 * it on the view's command stack. When the command asks for it, the user must confirm first.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.RemoveRowsCommand;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import org.eclipse.ui.IWorkbenchPart;

public final class RemoveRowsAction extends AbstractManageRowsAction {

    public RemoveRowsAction(IWorkbenchPart part, GrSysViewPageConfiguration conf) {
        super(part, conf);
    }

    @Override
    public void doRun() {
        try {
            RemoveRowsCommand cmd = getSelectionRowHandle().getRemoveRowsCommand();

            // Declining the question returns before anything runs, leaving the model unchanged.
            if (cmd.requiredConfirmation()) {
                if (!RemoveRowsCommand.openQuestion()) {
                    return;
                }
            }

            Preconditions.checkState(cmd.canExecute());
            conf.getCommandStack().execute(cmd);

        } catch (Throwable exception) {
            // Failures, including a command that cannot execute, are only logged.
            Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
        }
    }
}
