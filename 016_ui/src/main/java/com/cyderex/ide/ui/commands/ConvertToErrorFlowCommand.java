/*
 * Converts a parameter flow into an error flow by passing IErrorFlow as the target type to the
 * generic flow conversion command.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IParameterFlow;

public final class ConvertToErrorFlowCommand extends ConvertToGenerictFlowCommand<IErrorFlow> {
	public ConvertToErrorFlowCommand(IParameterFlow flow, ClipboardElementSet clipboardElementSet) {
		super(flow, IErrorFlow.class, clipboardElementSet);
	}
}
