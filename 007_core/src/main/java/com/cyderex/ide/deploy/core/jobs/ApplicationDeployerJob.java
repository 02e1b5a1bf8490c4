/*
 * Deploys the built application through the context's deployer. It sends the result archive when
 * there is one and the whole output folder otherwise.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeploymentTaskType;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class ApplicationDeployerJob extends AbstractDeploymentJob {

	public ApplicationDeployerJob(DeployContext context) {
		super(DeploymentTaskType.DEPLOY_APPLICATION, context);
	}

	@Override
	protected void configure(Map<String, String> properties)
			throws CoreException {
		// NOP: no internal configuration
	}

	@Override
	protected String getStartName() {
		return "Deploying application";
	}

	@Override
	protected String getCompletionName(boolean succeded) {
		return "Application deploy " + (succeded ? "done" : "error");
	}

	@Override
	protected void doRun(IProgressMonitor monitor, int port)
			throws CoreException {
		DeployContext context = getDeployContext();
		File outputFile = context.getResultArchiveFile();
		if (outputFile == null) {
			outputFile = context.getOutputFolder();
		}
		// The deployer receives this job's monitor, so it does all the progress reporting for this
		// task.
		context.getDeployer().deploy(outputFile, monitor);
	}
}
