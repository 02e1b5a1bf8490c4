/*
 * Wizard state for events, adding only the three per-project-type sub-contexts to the shared base
 * state.
 */
package com.cyderex.ide.units.ui.wizards;

import org.eclipse.core.resources.IProject;

final class EventWizardContext extends PluginElementWizardContext<AbstractEventSubWizardContext> {

	public EventWizardContext() {
	}

	@Override
	AbstractEventSubWizardContext[] createSubComponentWizardContexts() {
		return new AbstractEventSubWizardContext[] { new WebEventSubWizardContextOld(this),
				new WebEventSubWizardContext(this), new MobileEventSubWizardContext(this) };
	}

	@Override
	void handleSetTargetProject(IProject targetProject) {
	}

}
