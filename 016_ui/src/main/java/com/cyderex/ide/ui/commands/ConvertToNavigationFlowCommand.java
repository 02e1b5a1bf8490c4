/*
 * Converts a parameter flow into a navigation flow by fixing the generic conversion command to
 * INavigationFlow; all of the logic is inherited.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;

public final class ConvertToNavigationFlowCommand extends ConvertToGenerictFlowCommand<INavigationFlow> {
	public ConvertToNavigationFlowCommand(IParameterFlow flow, ClipboardElementSet clipboardElementSet) {
		super(flow, INavigationFlow.class, clipboardElementSet);
	}
}
