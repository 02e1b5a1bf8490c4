/*
 * Binds the generic plugin-element sub-context to the component wizard context, so component
 * sub-contexts receive a project type and their owning ComponentWizardContext.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.components.core.ComponentsProjectType;

abstract class AbstractComponentSubWizardContext extends
        PluginElementWizardContext.AbstractPluginElementSubWizardContext<ComponentWizardContext> {

    public AbstractComponentSubWizardContext(
            ComponentsProjectType componentsProjectType,
            ComponentWizardContext wizardContext) {
        super(componentsProjectType, wizardContext);
    }

}
