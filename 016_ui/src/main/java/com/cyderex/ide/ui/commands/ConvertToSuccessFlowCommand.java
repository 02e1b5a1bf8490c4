/*
 * Converts a parameter flow into a success flow by fixing the generic conversion command to
 * ISuccessFlow; all of the logic is inherited.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.ISuccessFlow;

public final class ConvertToSuccessFlowCommand extends ConvertToGenerictFlowCommand<ISuccessFlow> {
	public ConvertToSuccessFlowCommand(IParameterFlow flow, ClipboardElementSet clipboardElementSet) {
		super(flow, ISuccessFlow.class, clipboardElementSet);
	}
}
