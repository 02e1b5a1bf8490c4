/*
 * Holds mobile event wizard state and derives the service details from the event wizard context.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Strings;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;

final class MobileEventSubWizardContext extends AbstractEventSubWizardContext {

	public MobileEventSubWizardContext(EventWizardContext wizardContext) {
		super(ComponentsProjectType.MOBILE, wizardContext);
	}

	/**
	 * A new ServiceInfo is built on each call from the current element name, with null mapped to
	 * "", and the target project.
	 */
	public ComponentsCore.ServiceInfo getServiceInfo() {
		String componentName = Strings
				.nullToEmpty(wizardContext.getPluginElementName());
		return new ComponentsCore.ServiceInfo(componentName, wizardContext.getTargetProject(),
				"Service");
	}

	

}
