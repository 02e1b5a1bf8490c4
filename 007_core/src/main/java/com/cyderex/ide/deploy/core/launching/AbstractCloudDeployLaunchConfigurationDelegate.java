/*
 * Base for cloud deploy launches: it names the launch type "deploy" and, after the shared context
 * setup, puts the deployer built by createDeployer into the context.
 */
package com.cyderex.ide.deploy.core.launching;

import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.IDeployer;

import org.eclipse.core.runtime.CoreException;

abstract class AbstractCloudDeployLaunchConfigurationDelegate extends AbstractDeployLaunchConfigurationDelegate {

	public String getLaunchTypeName() {
		return "deploy";
	}

	@Override
	protected void updateContext(DeployContext context) throws CoreException {
		super.updateContext(context);
		context.setDeployer(this.createDeployer(context));
	}

	/**
	 * Default returns null, so the context gets a null deployer unless a subclass overrides this.
	 */
	protected IDeployer createDeployer(DeployContext context) throws CoreException {
		return null;
	}

}
