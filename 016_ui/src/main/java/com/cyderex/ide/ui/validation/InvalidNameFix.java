/*
 * Queues a single FixInvalidNameCommand for the element the fix targets, with "webml" and null as
 * arguments; the correction itself lives in that command, and the class is marked deprecated.
 */
package com.cyderex.ide.ui.validation;

import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.FixInvalidNameCommand;

import org.eclipse.gef.commands.CompoundCommand;

@Deprecated
final class InvalidNameFix extends AbstractWRFix {

	private static final long serialVersionUID = -869318739572926509L;

	public InvalidNameFix(String description) {
		super(description);
	}

	@Override
	protected void doApply(IWebMLElement element, CompoundCommand compoundCommand) {
        compoundCommand.add(new FixInvalidNameCommand(element, "webml", null));
	}

}
