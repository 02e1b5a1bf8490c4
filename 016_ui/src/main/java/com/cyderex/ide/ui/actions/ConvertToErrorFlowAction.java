/*
 * Lets the user turn a selected non-error parameter flow into an error flow, handled by
 * ConvertToErrorFlowCommand.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.ui.commands.AddErrorFlowCommand;
import com.cyderex.ide.ui.commands.ConvertToErrorFlowCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class ConvertToErrorFlowAction extends
		ConvertToGenericFlowAction<ConvertToErrorFlowCommand> {

	public ConvertToErrorFlowAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected Class<? extends ConvertToErrorFlowCommand> getCommandClass() {
		return ConvertToErrorFlowCommand.class;
	}

	@Override
	protected final boolean canBeConverted(IParameterFlow flow) {
		if(flow instanceof IErrorFlow)
			return false;

		IMFElement sourceModel= flow.getSourceElement();
		IMFElement targetModel= flow.getTargetElement();
		// Unlike the data-flow variant, this does not check the source type; any non-error flow
		// whose endpoints pass AddErrorFlowCommand.canConnect qualifies.
		return AddErrorFlowCommand.canConnect(sourceModel, targetModel, true);
	}

}
