/*
 * Launch delegate for local enterprise applications that gives "generation" as its launch type
 * name. After the base class fills the deploy context, it copies the configuration's
 * project-dependency validation flag into that context.
 */
package com.cyderex.ide.deploy.core.launching;

import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.ide.deploy.core.DeployContext;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public final class LocalEnterpriseLaunchConfigurationDelegate extends AbstractDeployLaunchConfigurationDelegate {

	/**
	 * The launch delegate type.
	 */
	public static final String TYPE_ID = "com.cyderex.ide.deploy.core.LocalEnterpriseLaunchConfigurationType"; //$NON-NLS-1$
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return "Enterprise Application";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLaunchTypeName() {
		return "generation";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateContext(DeployContext context) throws CoreException {
		// The base update runs first, so the flag is set afterwards and overrides any value the
		// base set. A context without a launch configuration keeps whatever the base left.
		super.updateContext(context);
		ILaunchConfiguration launchConfiguration = context.getLaunchConfiguration();
		if(launchConfiguration!=null){
			context.setValidateProjectDependencies(LaunchConfigurations.getBoolean(DeployLaunchAttribute.VALIDATE_PROJECT_DEPENDENCIES, launchConfiguration));
		}
	}
	
}
