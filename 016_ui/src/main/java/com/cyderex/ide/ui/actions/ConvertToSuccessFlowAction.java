/*
 * Lets the user turn a selected non-success parameter flow into a success flow, handled by
 * ConvertToSuccessFlowCommand.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.ui.commands.AddSuccessFlowCommand;
import com.cyderex.ide.ui.commands.ConvertToSuccessFlowCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class ConvertToSuccessFlowAction extends
		ConvertToGenericFlowAction<ConvertToSuccessFlowCommand> {

	public ConvertToSuccessFlowAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected Class<? extends ConvertToSuccessFlowCommand> getCommandClass() {
		return ConvertToSuccessFlowCommand.class;
	}

	@Override
	protected final boolean canBeConverted(IParameterFlow flow) {
		// Flows that are already success flows are excluded first. Nothing is checked about the
		// source type, so only AddSuccessFlowCommand.canConnect on the existing source and target
		// decides.
		if (flow instanceof ISuccessFlow)
			return false;

		IMFElement sourceModel = flow.getSourceElement();
		IMFElement targetModel = flow.getTargetElement();
		return AddSuccessFlowCommand.canConnect(sourceModel, targetModel,
				true);
	}

}
