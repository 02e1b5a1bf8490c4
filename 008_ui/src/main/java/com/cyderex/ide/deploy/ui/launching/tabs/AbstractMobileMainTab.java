/*
 * Base main tab for mobile launches. It runs in BUILD mode and turns off project dependency
 * validation. Before a configuration is loaded, it fills in any missing WebProject attributes from
 * the web project root, then lets each status part pre-initialize. Default handling is forwarded
 * to each part. Errors from the parts are logged, not thrown.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.ui.DeployUI;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.core.LaunchConfigurationWorkingCopy;

abstract class AbstractMobileMainTab extends MainTab {

	AbstractMobileMainTab(WebProjectPropertiesProvider webProjectPropertiesProvider, String[] projectNaturedIds) {
		super(webProjectPropertiesProvider, projectNaturedIds, DeployConstants.LaunchMode.BUILD);
	}

	@Override
	protected final boolean useValidateProjectDependencies() {
		return false;
	}

	/**
	 * Each part must already be created, or checkState throws. A single try wraps the whole loop,
	 * so one failure is logged and the remaining parts are skipped.
	 */
	protected void doAdditionalPerformDefault(ILaunchConfigurationWorkingCopy configuration, Iterable<ILaunchAttributeProviderContext> contexts) {
		try {
			for(AbstractTabPartWithStatus part : getTabPartsWithStatus()) {
				Preconditions.checkState(part.isCreated());
				part.performDefault(configuration,contexts);
			}
		}
		catch(Throwable exception) {
			Logs.logError(exception,exception.getLocalizedMessage(),DeployUI.getDefault().getBundle());
		}
	}

	@Override
	protected void doAdditionalPreInitializeFrom(ILaunchConfiguration configuration) {
		// Adopts the provider's project only when the tab has none yet, so a project chosen
		// earlier is kept.
		if(getProject() == null) {
			setProject(getWebProjectPropertiesProvider().getProject());
		}
		// Without a web project root there is nothing to copy from. The early return also skips
		// the part pre-initialization below.
		if(getWebProjectPropertiesProvider().getWebProjectRoot() == null) {
			return;
		}
		String baseWebProjectNodeTag = "WebProject";
		WebProjectPropertiesProvider.IWebProjectNode webPrjRoot = getWebProjectPropertiesProvider().getWebProjectRoot();
		for(String attributeName : WebProjectPropertiesProvider.getModelAttributes(baseWebProjectNodeTag)) {
			try {
				ILaunchAttributeProvider attribute = WebProjectPropertiesProvider.getLaunchAttribute(attributeName,baseWebProjectNodeTag);
				String attributeKey = attribute.getKey();
				// An attribute is copied only when the configuration lacks its key and is a
				// LaunchConfigurationWorkingCopy. Values already stored are never overwritten, and
				// a read-only configuration is left untouched.
				if(!configuration.getAttributes().containsKey(attributeKey) && configuration instanceof LaunchConfigurationWorkingCopy) {
					String attributeValueFromPrj = webPrjRoot.get(WebProjectPropertiesProvider.getModelAttributeName(attribute,baseWebProjectNodeTag));
					AbstractDeployTab.setAttributeValue((LaunchConfigurationWorkingCopy)configuration,attributeValueFromPrj,attribute,attributeKey);
				}
			}
			catch(CoreException e) {
				Logs.logError(e,e.getLocalizedMessage(),DeployUI.getDefault().getBundle());
			}
		}
		try {
			// The parts are cast to AbstractMobileBuildPart. A part of any other type, or one not
			// yet created, throws and stops the loop.
			for(AbstractTabPartWithStatus part : getTabPartsWithStatus()) {
				Preconditions.checkState(part.isCreated());
				((AbstractMobileBuildPart)part).doAdditionalPreInitializeFrom(configuration);
			}
		}
		catch(Throwable exception) {
			Logs.logError(exception,exception.getLocalizedMessage(),DeployUI.getDefault().getBundle());
		}
	}

}
