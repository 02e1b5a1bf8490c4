/*
 * Runs a deploy launch: it checks preconditions, builds a DeployContext from the launch
 * configuration, lets subclasses adjust it, prepares the environment, then hands the created jobs
 * to a JobsSchedulerThread. Once the scheduler starts, the finalizer reports the deploy as done or
 * stopped and disposes the context. Each exit path (the two cancel checks, the exception handler
 * and the finalizer) disposes the context itself. The launch is removed from the launch manager
 * whether the run succeeds, returns early or throws.
 */
package com.cyderex.ide.deploy.core.launching;

import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.jobs.JobsSchedulerThread;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeployHelper;
import com.cyderex.ide.deploy.core.DeployPreChecker;
import com.cyderex.ide.deploy.core.LaunchLogger;
import com.cyderex.ide.deploy.core.jobs.JobsFactory;
import com.cyderex.ide.model.IWebProject;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

abstract class AbstractDeployLaunchConfigurationDelegate extends LaunchConfigurationDelegate {

	/**
	 * Default check ignores the configuration; subclasses can override to take it into account.
	 */
	protected boolean checkDeployPreconditions(IProject project, ILaunchConfiguration configuration) throws CoreException {
		return DeployPreChecker.checkDeployPreconditions(project, null, true);
	}

	/**
	 * Final, so no subclass can skip removing the launch in the finally block below.
	 */
	@Override
	public final void launch(final ILaunchConfiguration configuration, final String mode,
			final ILaunch launch, IProgressMonitor monitor) throws CoreException {
		try {
			doLaunch(configuration, mode, launch, monitor);
		} finally {
			DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
		}
	}

	protected abstract String getName();

	protected abstract String getLaunchTypeName();

	/**
	 * Default job list comes from JobsFactory with false as its second argument; subclasses may
	 * supply their own.
	 */
	protected List<Job> createJobs(final DeployContext context) throws CoreException {
		return JobsFactory.create(context, false);
	}

	/**
	 * Hook called after project, configuration and optional root element are set, and before the
	 * deploy start is announced; the default does nothing.
	 */
	protected void updateContext(DeployContext context) throws CoreException {

	}

	protected void doLaunch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		// Mode and launch are not used; a null root element leaves the context's root element as
		// DeployContext sets it.
		this.doLaunch(configuration, null, monitor);
	}

	protected void doLaunch(ILaunchConfiguration configuration, IWebProject rootElement, IProgressMonitor monitor) throws CoreException {
		IProject project = configuration.getFile().getProject();
		if (!this.checkDeployPreconditions(project, configuration)) {
			return;
		}
		final DeployContext context;
		// Three units of work are declared, of which two are reported through worked(1); done() in
		// the finally block closes the task.
		monitor.beginTask("Prepare Environmet", 3);
		// Used as the prefix of messages shown to the user, such as launchType + " Canceled by
		// User".
		final String launchType = Strings2.capitalize(getLaunchTypeName());
		context = new DeployContext(project, true);
		context.setLaunchConfiguration(configuration);
		if (rootElement != null) {
			context.setRootElement(rootElement);
		}
		this.updateContext(context);
		DeployCore.getDefault().notifyDeployStart(context, monitor);
		DeployCore.getDefault().notifyDeployMessage(context, "Preparing Build Environment", 2);
		monitor.worked(1);
		// Cancel is checked before any environment work; no finalizer exists yet, so the context
		// is disposed here.
		if (monitor.isCanceled()) {
			DeployCore.getDefault().notifyDeployStopped(context, launchType + " Canceled by User", null);
			context.dispose();
			return;
		}
		try {
			DeployHelper.prepareEnvironment(context, monitor);
			monitor.worked(1);
			if (monitor.isCanceled()) {
				DeployCore.getDefault().notifyDeployStopped(context, launchType + " Canceled by User", null);
				context.dispose();
				return;
			}
			List<Job> jobs = createJobs(context);
			final JobsSchedulerThread scheduler = new JobsSchedulerThread(jobs);
			scheduler.setCancelOnError(true);
			scheduler.setFinalizer(new JobsSchedulerThread.Finalizer() {
				public void doFinalize(IStatus status) {
					// A run with any canceled job counts as stopped: a CANCEL status gives the
					// "Canceled by User" reason, while any other status, including null, gives
					// "Error".
					if (!scheduler.hasCanceledJobs()) {
						// Duration is measured from the context's creation time, so it covers
						// environment preparation as well as the jobs.
						LaunchLogger.logInfo(launchType + " Time " +
								DeployHelper.formatDuration(System.currentTimeMillis() - context.getTime()), context);
						DeployCore.getDefault().notifyDeployDone(context);
					} else {
						String reason = launchType + (status != null && status.getSeverity() == IStatus.CANCEL ? " Canceled by User": " Error");
						Throwable exc = status != null ? status.getException() : null;
						DeployCore.getDefault().notifyDeployStopped(context, reason, exc);
					}
					context.dispose();
				}
			});
			// From here on, reporting the end of the deploy and disposing the context are left to
			// the finalizer.
			scheduler.start();
		} catch (Exception e) {
			// For example, getName() "Amazon Elastic Beanstalk" with type "deploy" gives "Amazon
			// Elastic Beanstalk  deploy failed".
			String message = getName() + "  " + getLaunchTypeName().toLowerCase() + " failed";
			Logs.logError(e, message, DeployCore.getDefault().getBundle());
			DeployCore.getDefault().notifyDeployStopped(context, message, e);
			context.dispose();
			// Rethrown so the caller sees the failure; launch() still removes the launch in its
			// finally block.
			throw new CoreException(Statuses.getErrorStatus(e, message, DeployCore.getDefault().getBundle()));
		} finally {
			// Runs on the early cancel return as well as on success and failure.
			monitor.done();
		}
	}

}
