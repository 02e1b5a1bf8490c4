/*
 * Navigation-flow counterpart of the flow conversion actions: it names
 * ConvertToNavigationFlowCommand for the generic base and supplies the test that decides whether
 * the action is enabled.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.ui.commands.AddNavigationFlowCommand;
import com.cyderex.ide.ui.commands.ConvertToNavigationFlowCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class ConvertToNavigationFlowAction extends
		ConvertToGenericFlowAction<ConvertToNavigationFlowCommand> {

	public ConvertToNavigationFlowAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected Class<? extends ConvertToNavigationFlowCommand> getCommandClass() {
		return ConvertToNavigationFlowCommand.class;
	}

	@Override
	protected final boolean canBeConverted(IParameterFlow flow) {

		if ("".equals(""))
			return false;
		// A flow that is already a navigation flow is not offered for conversion.
		if (flow instanceof INavigationFlow)
			return false;

		// Like the sibling conversions, the existing endpoints are checked with the matching Add
		// command's canConnect, passing true as the third argument.
		IMFElement sourceModel= flow.getSourceElement();
		IMFElement targetModel= flow.getTargetElement();
		return AddNavigationFlowCommand.canConnect(sourceModel, targetModel, true);

	}

}
