/*
 * Opens a dialog to edit the parameter bindings of one parameter flow and applies the result as an
 * undoable command on the editor's command stack. The flow comes from the current selection:
 * either a selected flow, or the single outgoing flow of a selected boundary event. The dialog is
 * initialised under a busy cursor before it opens. A failed initialisation, a cancelled dialog or
 * a dialog that returns no binding info all end the action without changing the model.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.UpdateLinkCouplingCommand;
import com.cyderex.ide.ui.dialogs.CouplingDialog;

import java.util.Collection;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("deprecation")
public final class ParametersCouplingAction extends LazySelectionAction {

    public ParametersCouplingAction(IWorkbenchPart workbenchPart) {
        super(workbenchPart);
        setText("Parameters Binding...");
        setDescription(getText());
        setImageDescriptor(WebMLImages.PARAMETERS_COUPLING.getDescriptor());
    }

    public IMFElement getCurrentSelection() {
        return SelectionHelper.getModelElement(getSelection(), true);
    }
    
    /**
     * Resolves the flow to edit: a selected parameter flow is returned as is, and a boundary event
     * yields its outgoing flow only when it has exactly one; zero or several flows, or any other
     * selection, give null.
     */
    public IParameterFlow getParameterFlowFromSelection() {
    	IMFElement obj = getCurrentSelection();
    	if (obj instanceof IParameterFlow) {
    		return (IParameterFlow) obj;
    	} else if (obj instanceof IBoundaryEvent) {
    		Collection<? extends IParameterFlow> flows = ((IBoundaryEvent) obj).getOutgoingParameterFlowList();
    		if (flows.size() == 1) {
        		return flows.iterator().next();
    		}
    	}
    	return null;
    }

    @Override
    protected final boolean calculateEnabled() {
    	IParameterFlow flow = getParameterFlowFromSelection();
    	// The action is enabled only when a flow resolves and that flow has a logical target
    	// element.
    	if (flow == null) {
    		return false;
    	} else if (flow.getTargetElementLogically() != null) {
    		return true;
        }
        return false;
    }

	@Override
	public void run() {
		Display display = PlatformUI.getWorkbench().getDisplay();
		// Without a live display there is no shell to parent the dialog, so the action does
		// nothing.
		if (display == null || display.isDisposed()) {
			return;
		}
		final IParameterFlow flow = getParameterFlowFromSelection();

		final CouplingDialog dialog = new CouplingDialog(display.getActiveShell());
		// A one-element array lets the anonymous Runnable report an initialisation failure, since
		// a local boolean it captures could not be reassigned.
		final boolean[] init = new boolean[] { true };
		BusyIndicator.showWhile(display, new Runnable() {

			@Override
			public void run() {
					try {
						dialog.init(flow);
					} catch (Throwable e) {
						init[0] = false;
					ExceptionDialog.openException(display.getActiveShell(), "Parameters problems", "Unable to compute bindings", e);
					}
				}
		});

		if (!init[0]) {
			return;
		}
		// Any result other than OK, such as cancel, leaves the model untouched.
		if (dialog.open() != Window.OK) {
			return;
		}
		UpdateLinkCouplingCommand.ParameterBindingGroupInfo parameterBindingGroupInfo = dialog.getParameterBindingGroupInfo();
		if (parameterBindingGroupInfo == null) {
			return;
		}

		UpdateLinkCouplingCommand cmd = new UpdateLinkCouplingCommand(flow, parameterBindingGroupInfo);
		// Executing through the part's command stack rather than calling execute() directly makes
		// the binding change undoable.
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}
}
