package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Strings;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;

/**
 * Keeps the state of the additional information requested by the Web components
 * during the execution of the Component creation wizard.
 * 
 * @see AbstractComponentSubWizardContext
 * 
 */
public final class WebComponentSubWizardContext extends
		AbstractComponentSubWizardContext {

	/**
	 * Main constructor.
	 * 
	 * @param wizardContext
	 */
	public WebComponentSubWizardContext(ComponentWizardContext wizardContext) {
		super(ComponentsProjectType.WEB, wizardContext);
	}

	/**
	 * Getter of the ServiceInfo class
	 * 
	 * @return the ServiceInfo class
	 */
	public ComponentsCore.ServiceInfo getServiceInfo() {
		// A new ServiceInfo is built on every call, so it always reflects the current element name
		// and project. A null name becomes "".
		String componentName = Strings.nullToEmpty(wizardContext.getPluginElementName());
		return new ComponentsCore.ServiceInfo(componentName,
				wizardContext.getTargetProject(), "Service");

	}

}
