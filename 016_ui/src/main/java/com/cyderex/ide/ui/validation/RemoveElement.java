/*
 * Queues a DeleteCommand for exactly the element the fix is applied to, wrapping it in a
 * one-element list because the command takes a collection.
 */
package com.cyderex.ide.ui.validation;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.ide.model.IWebMLElement;

import org.eclipse.gef.commands.CompoundCommand;

final class RemoveElement extends AbstractWRFix {

	private static final long serialVersionUID = 4450555692437920113L;

	public RemoveElement(String description) {
		super(description);
	}

	@Override
	protected void doApply(IWebMLElement element, CompoundCommand compoundCommand) {
		compoundCommand.add(new DeleteCommand(ImmutableList.of(element)));
	}

}
