/*
 * Lets a successPortDefinitionRef be chosen from the success port definitions of the action that
 * owns the success event, and gives an empty list when that action has no definition.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.collect.Lists;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.ISuccessPortDefinition;

import java.util.List;

/**
 * A port definition property item intended to be used in case the referrer property
 * is the successPortDefinitionRef.
 * 
 */
public final class SuccessPortDefinitionReferencePropertyItem extends
		AbstractPortDefinitionReferencePropertyItem<ISuccessPortDefinition, ISuccessEvent> {

	public SuccessPortDefinitionReferencePropertyItem(
			final int externalEditorsCount) {
		super(ISuccessPortDefinition.class, externalEditorsCount);
	}

	@Override
	List<ISuccessPortDefinition> computeAvailablePortDefinitions(
			final ISuccessEvent successEvent) {
		// If the event's parent action has no definition, a new empty list is returned, so callers
		// never receive null from this method.
		IAction parentAction = successEvent.getParentAction();
		IActionDefinition actionDefinition = parentAction.getDefinition();
		if(actionDefinition == null) {
			return Lists.newArrayList();
		}
		return actionDefinition.getSuccessPortDefinitionList();
	}
}
