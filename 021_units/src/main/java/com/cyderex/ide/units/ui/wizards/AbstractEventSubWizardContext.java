/*
 * Binds the generic plugin-element sub-context to the event wizard context, passing the project
 * type and the owning EventWizardContext straight to the base class.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.components.core.ComponentsProjectType;

abstract class AbstractEventSubWizardContext extends PluginElementWizardContext.AbstractPluginElementSubWizardContext<EventWizardContext> {

    public AbstractEventSubWizardContext(ComponentsProjectType componentsProjectType,
            EventWizardContext wizardContext) {
        super(componentsProjectType, wizardContext);
    }

}
