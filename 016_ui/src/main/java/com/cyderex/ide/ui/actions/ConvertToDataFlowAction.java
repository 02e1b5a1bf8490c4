/*
 * Lets the user turn a selected parameter flow into a data flow by naming ConvertToDataFlowCommand
 * as the command the generic base builds and runs.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.ui.commands.AddDataFlowCommand;
import com.cyderex.ide.ui.commands.ConvertToDataFlowCommand;

import org.eclipse.ui.IWorkbenchPart;

public final class ConvertToDataFlowAction extends
		ConvertToGenericFlowAction<ConvertToDataFlowCommand> {

	public ConvertToDataFlowAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected Class<? extends ConvertToDataFlowCommand> getCommandClass() {
		return ConvertToDataFlowCommand.class;
	}
	/**
	 * Rejects flows that are already data flows or that leave a boundary event, then lets
	 * AddDataFlowCommand.canConnect judge the existing source and target.
	 */
	@Override
	protected final boolean canBeConverted(IParameterFlow flow) {
		if(flow instanceof IDataFlow)
			return false;

		IMFElement sourceModel= flow.getSourceElement();

		// The flow-type check comes before this one, so a flow that is already a data flow is
		// rejected without reading its endpoints.
		if(sourceModel instanceof IBoundaryEvent)
			return false;
		
		IMFElement targetModel= flow.getTargetElement();
		
		return AddDataFlowCommand.canConnect(sourceModel, targetModel, true);

	}

}
