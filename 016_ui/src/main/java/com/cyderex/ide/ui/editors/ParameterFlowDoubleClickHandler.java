/*
 * Handles a double click on a parameter flow connection by opening the coupling dialog and, on OK,
 * executing the chosen bindings as a command on the flow's edit domain command stack.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.ui.commands.UpdateLinkCouplingCommand;
import com.cyderex.ide.ui.dialogs.CouplingDialog;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

public final class ParameterFlowDoubleClickHandler implements
		IMFDoubleClickHandler.IMFGraphConnectionDoubleClickHandler {

	@Override
	public boolean handleDoubleClick(final ConnectionEditPart editPart, IMFDoubleClickHandler.IGraphConnectionRequest request) {
		final IParameterFlow flow = (IParameterFlow) editPart.getModel();
		// Returns true, as every path does, without opening anything for a flow in a non-editable
		// project.
		if( !MFMultiEditor.isEditableProject(flow) ) {
			return true;
		}
		final Shell shell = Workbenches.getActiveShell();
		final CouplingDialog dialog = new CouplingDialog(shell); 
		
		// A one-element array lets the runnable report an init failure back to this method.
		final boolean[] init = new boolean[]{true};
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					dialog.init(flow);
				} catch (Throwable e) {
					init[0] = false;
					ExceptionDialog.openException(shell, "Parameters problems", "Unable to compute bindings", e);
				}
			}
		};
		// Runs init synchronously under a busy cursor; on failure an exception dialog is shown and
		// the coupling dialog never opens.
		BusyIndicator.showWhile(shell.getDisplay(), runnable);
		if (init[0]) {
			if (dialog.open() == Window.OK) {
				UpdateLinkCouplingCommand.ParameterBindingGroupInfo parameterBindingGroupInfo = dialog.getParameterBindingGroupInfo();
				// A null binding info after OK executes no command.
				if (parameterBindingGroupInfo != null) {
					UpdateLinkCouplingCommand command = new UpdateLinkCouplingCommand(flow, parameterBindingGroupInfo);
					MFUIPlugin.getDefault().getEditDomain(flow).getCommandStack().execute(command);
				}
			}
		}
		return true;
	}
}
