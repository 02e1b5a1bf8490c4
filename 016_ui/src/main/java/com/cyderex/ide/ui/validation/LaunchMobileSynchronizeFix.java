/*
 * Runs the mobile domain-model synchronize action on the element immediately, instead of queuing a
 * command, so the compound command is left untouched.
 */
package com.cyderex.ide.ui.validation;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.mobile.DataServiceProjectUI;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.viewers.StructuredSelection;

final class LaunchMobileSynchronizeFix extends AbstractWRFix {

	private static final long serialVersionUID = -2958105425022096112L;
	
	public LaunchMobileSynchronizeFix() {
		super("Synchronize Domain Model");
	}

	@Override
	protected void doApply(IWebMLElement element, CompoundCommand compoundCommand) {
		PluginSelectionAction action = DataServiceProjectUI.createSynchronizeMobileDomainModelAction();
		action.setSelection(new StructuredSelection(element));
		// The action decides from its selection whether it can run; when it is disabled, the fix
		// only logs an error and changes nothing.
		if (action.isEnabled()) {
			action.run();
		} else {
			Logs.logError("Cannot synchronize domain model");
		}
	}
}
