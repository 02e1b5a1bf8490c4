/*
 * Adds a success port definition through the generic add-port base class, passing it the port
 * type, and allows the addition only on action definitions.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.ISuccessPortDefinition;

public final class AddSuccessPortDefinitionCommand extends
        AbstractAddPortDefinitionCommand<ISuccessPortDefinition> {

    public AddSuccessPortDefinitionCommand(String modelId) {
        super(ISuccessPortDefinition.class);
    }

    /**
     * Returns true only for action definitions, so every other kind of module definition is
     * refused as a target.
     */
    @Override
    boolean doCanAddTo2(IGenericModuleDefinition<?> targetModel) {
        return targetModel instanceof IActionDefinition;
    }

}
