/*
 * Base class for fixes on IWebMLElement models. apply checks that the context is a WRFixContext,
 * then passes the context's element and compound command to the subclass's doApply, which appends
 * commands instead of executing them.
 */
package com.cyderex.ide.ui.validation;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.AbstractFix;
import com.cyderex.commons.mf.ui.validation.IFixContext;
import com.cyderex.ide.model.IWebMLElement;

import org.eclipse.gef.commands.CompoundCommand;

abstract class AbstractWRFix extends AbstractFix<IWebMLElement> {

	private static final long serialVersionUID = 503412177807009508L;

	protected AbstractWRFix(String description) {
		super(description);
	}

	@Override
	public Class<IWebMLElement> getElementType() {
		return IWebMLElement.class;
	}

	@Override
	public void apply(IFixContext<IWebMLElement> fixContext) {
		// Any other context type fails with IllegalArgumentException, because only WRFixContext
		// supplies the compound command.
		Preconditions.checkArgument(
				fixContext instanceof WRFixContext, 
				"IDE fixes require an IDE fix context");
		final WRFixContext ideFixContext = (WRFixContext) fixContext;
		doApply(fixContext.getElement(), ideFixContext.getCompoundCommand());
	}

	protected abstract void doApply(IWebMLElement element, CompoundCommand compoundCommand);
	
}
