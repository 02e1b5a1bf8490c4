/*
 * Hands each fix a WRFixContext, so every fix applied by this fixer adds its commands to the one
 * CompoundCommand given at construction.
 */
package com.cyderex.ide.ui.validation;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.validation.Fixer;
import com.cyderex.commons.mf.ui.validation.IFixContext;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.validation.web.IWebFixFactory;

import org.eclipse.gef.commands.CompoundCommand;

class WRFixer extends Fixer<IWebMLElement> {
	
	private final CompoundCommand compoundCommand;
	
	public WRFixer(IWebFixFactory fixFactory, CompoundCommand compoundCommand) {
		super(fixFactory);
		this.compoundCommand = Preconditions.checkNotNull(compoundCommand);
	}
	
	@Override
	protected IFixContext<IWebMLElement> createFixContext(IWebMLElement element) {
		// The base class builds the context first; wrapping it keeps its element and factory.
		IFixContext<IWebMLElement> fixContext = super.createFixContext(element);
		return new WRFixContext(fixContext, compoundCommand);
	}

}
