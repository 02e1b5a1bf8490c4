package com.cyderex.ide.ui.validation;

import com.cyderex.commons.mf.ui.commands.PostUpdateElementCommand;
import com.cyderex.ide.model.IWebMLElement;

import org.eclipse.gef.commands.CompoundCommand;

/**
 * Queues a post-update of the element, reusing this fix's description for the command.
 */
final class PostUpdateElementFix extends AbstractWRFix {
	
	private static final long serialVersionUID = -3605906120068747746L;

    public PostUpdateElementFix(String description) {
		super(description);
    }

    @Override
    protected void doApply(IWebMLElement element, CompoundCommand compoundCommand) {
        compoundCommand.add(new PostUpdateElementCommand(element, getDescription()));
    }

}
