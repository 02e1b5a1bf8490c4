/*
 * Refreshes a database element directly through RefreshDatabaseAction when applied and adds
 * nothing to the compound command, so the refresh is not among the queued commands.
 */
package com.cyderex.ide.ui.validation;

import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.actions.RefreshDatabaseAction;

import org.eclipse.gef.commands.CompoundCommand;

final class RefreshDatabaseFix extends AbstractWRFix {
	
	private static final long serialVersionUID = -2958105425022096112L;

	public RefreshDatabaseFix() {
		super("Refresh Database");
	}

	@Override
	protected void doApply(IWebMLElement element, CompoundCommand compoundCommand) {
		RefreshDatabaseAction.refresh((IDatabase) element);
	}
}
