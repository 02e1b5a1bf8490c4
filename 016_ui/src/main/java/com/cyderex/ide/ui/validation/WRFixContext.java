/*
 * Wraps the base fix context so that all fixes applied in one run share one CompoundCommand, while
 * element and factory lookups go to the wrapped context.
 */
package com.cyderex.ide.ui.validation;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.IFixContext;
import com.cyderex.commons.mf.ui.validation.IFixFactory;
import com.cyderex.ide.model.IWebMLElement;

import org.eclipse.gef.commands.CompoundCommand;

class WRFixContext implements IFixContext<IWebMLElement> {
	
	private final IFixContext<IWebMLElement> fixContext;
	
	private final CompoundCommand compoundCommand;
	
	public WRFixContext(IFixContext<IWebMLElement> fixContext, CompoundCommand compoundCommand) {
		this.fixContext      = Preconditions.checkNotNull(fixContext);
		this.compoundCommand = Preconditions.checkNotNull(compoundCommand);
	}

	public IWebMLElement getElement() {
		return fixContext.getElement();
	}
	
	public IFixFactory getFixFactory() {
		return fixContext.getFixFactory();
	}

	public IFixContext<IWebMLElement> withElement(
			IWebMLElement replacementElement) {
		// The copy keeps the same wrapped context and command and overrides only getElement, so
		// fixes on the replacement element still add to the shared command.
		return new WRFixContext(fixContext, compoundCommand) {
			@Override
			public IWebMLElement getElement() {
				return replacementElement;
			}
		};
	}
	
	public CompoundCommand getCompoundCommand() {
		return compoundCommand;
	}
	
}
