/*
 * Accepts an input port definition depending on whether its owning definition is an action
 * definition or a module definition, with the constructor flag choosing which kind is kept.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IGenericInputPortDefinition;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IModuleDefinition;

abstract class AbstractInputPortDefinitionPropertySectionFilter extends
		WebMLBulkPropertySectionFilter {

	private final boolean fIsInAction;

	public AbstractInputPortDefinitionPropertySectionFilter(boolean isInAction) {
		fIsInAction = isInAction;
	}

	@Override
	public final boolean evaluateModel(IMFElement model,
			ISectionDescriptor descriptor) {
		// The cast comes before the null check: a non-port element throws ClassCastException,
		// while null passes the cast and is rejected below.
		IGenericInputPortDefinition<?> portDefinition = (IGenericInputPortDefinition<?>) model;
		if (portDefinition == null) {
			return false;
		}
		IGenericModuleDefinition<?> genericModuleDefinition = portDefinition
				.getParentGenericModuleDefinition();
		// Action definition is tested first, so an owner that is both kinds counts as an action.
		if (genericModuleDefinition instanceof IActionDefinition) {
			return fIsInAction;
		}
		if (genericModuleDefinition instanceof IModuleDefinition) {
			return !fIsInAction;
		}
		// An owner of neither kind, or a null owner, is rejected for both flag values.
		return false;
	}

}
