/*
 * Adds an input port definition to a module definition, with extra rules for action definitions.
 * An action definition may hold at most one input port definition. A port definition added under
 * an action definition gets no default name and opens no direct edit. Every other case falls back
 * to the inherited behaviour.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IInputPortDefinition;

public final class AddInputPortDefinitionCommand extends 
		AbstractAddPortDefinitionCommand<IInputPortDefinition> {

	public AddInputPortDefinitionCommand(String modelId) {
		super(IInputPortDefinition.class);
	}

	@Override
	boolean doCanAddTo2(IGenericModuleDefinition<?> targetModel) {
		// An action definition that already has an input port definition cannot take a second one.
		if (targetModel instanceof IActionDefinition && 
				((IActionDefinition)targetModel).getInputPortDefinition() != null) {
			return false;
		}
		return targetModel != null;
	}
	
	@Override
	protected boolean isEnabledSetDefaultName(MFElement element, IMFElement parent) {
		// checkNotNull throws NullPointerException on a null parent, so callers must always supply
		// one.
		if (Preconditions.checkNotNull(parent) instanceof IActionDefinition) {
			return false;
		}
		
		return super.isEnabledSetDefaultName(element, parent);
	}
	
	@Override
	protected boolean isEnableDirectEdit(IMFElement newElement) {
		final IInputPortDefinition newInputPortDefinition = (IInputPortDefinition) newElement;
		// The new element must already have a parent here; a detached element fails the null
		// check.
		if (Preconditions.checkNotNull(newInputPortDefinition.getParentElement()) instanceof IActionDefinition) {
			return false;
		}
		
		return super.isEnableDirectEdit(newElement);
	}
	
}
