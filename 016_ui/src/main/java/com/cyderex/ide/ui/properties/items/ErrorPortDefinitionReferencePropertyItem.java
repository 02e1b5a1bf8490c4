/*
 * Lists the error-port definitions an error event may reference, taken from the definition of the
 * event's parent action. The generic superclass receives the error-port definition class and
 * handles everything else.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.collect.Lists;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IErrorPortDefinition;

import java.util.List;

public final class ErrorPortDefinitionReferencePropertyItem
extends AbstractPortDefinitionReferencePropertyItem<IErrorPortDefinition, IErrorEvent> {
    public ErrorPortDefinitionReferencePropertyItem(int externalEditorsCount) {
        super(IErrorPortDefinition.class, externalEditorsCount);
    }

    @Override
    List<IErrorPortDefinition> computeAvailablePortDefinitions(IErrorEvent errorEvent) {
        IAction parentAction = errorEvent.getParentAction();
        IActionDefinition actionDefinition = parentAction.getDefinition();
        // An action without a definition yields an empty list, so there are no choices.
        if (actionDefinition == null) {
            return Lists.newArrayList();
        }
        return actionDefinition.getErrorPortDefinitionList();
    }
}
