/*
 * A fix whose apply step adds no commands, so applying it to any element changes nothing.
 */
package com.cyderex.ide.ui.validation;

import com.cyderex.ide.model.IWebMLElement;

import org.eclipse.gef.commands.CompoundCommand;

final class ___FooFix extends AbstractWRFix {

	public ___FooFix(String description) {
		super(description);
	}

	@Override
	protected void doApply(IWebMLElement element, CompoundCommand compoundCommand) {
	}

}
