/*
 * Converts a parameter flow into a data flow by passing IDataFlow as the target type to the
 * generic flow conversion command.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IParameterFlow;

public final class ConvertToDataFlowCommand extends ConvertToGenerictFlowCommand<IDataFlow> {
	public ConvertToDataFlowCommand(IParameterFlow flow, ClipboardElementSet clipboardElementSet) {
		super(flow, IDataFlow.class, clipboardElementSet);
	}
}
