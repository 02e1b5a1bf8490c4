/*
 * Queues a single FixFieldNameCommand on the element the fix is applied to, passing "webml" and
 * null; that command decides what gets renamed and how.
 */
package com.cyderex.ide.ui.validation;

import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.FixFieldNameCommand;

import org.eclipse.gef.commands.CompoundCommand;

final class FieldNameFix extends AbstractWRFix {

	private static final long serialVersionUID = 6106551940489469153L;

	public FieldNameFix(String description) {
		super(description);
	}

	@Override
	protected void doApply(IWebMLElement element, CompoundCommand compoundCommand) {
        compoundCommand.add(new FixFieldNameCommand(element, "webml", null));
	}

}
