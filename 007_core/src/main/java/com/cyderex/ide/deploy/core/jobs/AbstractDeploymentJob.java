/*
 * Base for deployment jobs that run outside the UI. runExternal wraps a subclass's doRun with
 * start and completion logging, maps the outcome to a status and reports the finished task to
 * DeployCore. Subclasses supply the settings hook, the two log names and doRun. Ant scripts come
 * either from the project folder through runWorkspaceAnt or from this plugin's Scripts folder
 * through runPluginAnt, and both end in runAnt. While a build runs, a LoggerEventSocketServer
 * relays the messages it receives to the launch log of the same DeployContext.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.google.common.collect.Maps;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.jobs.ExternalJob;
import com.cyderex.commons.net.EventSocketServer;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeployHelper;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.deploy.core.LaunchLogger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.ant.core.AntRunner;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public abstract class AbstractDeploymentJob extends ExternalJob {

	/**
	 * Passed to every LaunchLogger call in this class and to the socket server, so all messages of
	 * one job go to the same launch.
	 */
	private final DeployContext context;
	private final DeploymentTaskType taskType;

	public AbstractDeploymentJob(DeploymentTaskType taskType, DeployContext context) {
		// The job name is the project name, a dash and the task type id, for example "shop - X".
		// getName() is the fallback completion text and the source of the default plugin script
		// name.
		super(context.getProject().getName() + " - " + taskType.id);
		this.taskType = taskType;
		this.context = context;
	}

	protected DeployContext getDeployContext() {
		return context;
	}

	/**
	 * Receives the task's string settings. An implementation keeps what it needs in fields that
	 * doRun and the log-name methods read later.
	 */
	protected abstract void configure(Map<String, String> properties)
			throws CoreException;

	/**
	 * Only beginTask and done are called on the 100-unit monitor here. Cancellation is checked
	 * only after doRun returns, so a canceled run still finishes its work before CANCEL_STATUS is
	 * returned.
	 */
	protected final IStatus runExternal(IProgressMonitor monitor, int port) {
		monitor.beginTask(getName(), 100);
		long startTime = System.currentTimeMillis();
		try {
			String startName = getStartName();
			// A blank start name means no start message is logged.
			if (!StringUtils.isBlank(startName)) {
				LaunchLogger.logInfo(startName, context);
			}
			doRun(monitor, port);
			// A cancel is returned without a completion message, but the finally block still sends
			// the notification and closes the monitor.
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			// An empty completion name falls back to the job name. The duration covers the time
			// from just before the start message to here.
			String completionName = StringUtils.defaultIfEmpty(
					getCompletionName(true), getName());
			LaunchLogger.logInfo(
					completionName
							+ " ("
							+ DeployHelper.formatDuration(System
									.currentTimeMillis() - startTime) + ")",
					context);
			return Status.OK_STATUS;
		} catch (CoreException e) {
			String completionName = StringUtils.defaultIfEmpty(
					getCompletionName(false), getName());
			LaunchLogger.logError(completionName, e, context);
			return e.getStatus();
		} catch (Throwable e) {
			String completionName = StringUtils.defaultIfEmpty(
					getCompletionName(false), getName());
			LaunchLogger.logError(completionName, e, context);
			return Statuses.getErrorStatus(e,
					"Unable to execute the deployment", DeployCore.getDefault()
							.getBundle());
		} finally {
			// Runs on success, cancel and failure alike, so DeployCore is told the task has ended
			// in every outcome.
			DeployCore.getDefault().notifyDeployTaskDone(context, taskType);
			monitor.done();
		}
	}

	protected abstract String getStartName();

	protected abstract String getCompletionName(boolean succeded);

	protected abstract void doRun(IProgressMonitor monitor, int port)
			throws CoreException;

	/**
	 * The path is resolved against the project folder. A missing path or a directory fails here,
	 * before any socket server or Ant run starts.
	 */
	protected final void runWorkspaceAnt(String path, String preferredTargetName,
			Map<String, String> antProperties, IProgressMonitor monitor)
			throws CoreException {
		File antBuildFile = new File(getDeployContext().getProjectFolder(),
				path);
		if (!antBuildFile.exists() || !antBuildFile.isFile()) {
			throw new CoreException(Statuses.getErrorStatus(null,
					"Ant build file not found: " + path, DeployCore.getDefault()
							.getBundle()));
		}
		runAnt(antBuildFile, preferredTargetName, antProperties, monitor);
	}

	protected final void runPluginAnt(String buildFileName,
			Map<String, String> antProperties, IProgressMonitor monitor)
			throws CoreException {
		// With no file name given, the script is Scripts/ plus the job name made into a valid
		// class name plus ".xml", looked up in this plugin's bundle.
		String path = "Scripts/"
				+ Strings2
						.defaultIfEmpty(buildFileName, ClassHelper
								.toValidClassName(getName()) + ".xml");
		Bundle bundle = Platform.getBundle("com.cyderex.ide.deploy.core");
		try {
			// A missing entry is raised as an IOException so that it produces the same not-found
			// error as a failed file conversion.
			URL url = bundle.getEntry(path);
			if (url == null) {
				throw new IOException(path);
			}
			// toFileURL yields a file-system URL for the entry, so Ant can read the script from a
			// real path.
			URL antBuildURL = FileLocator.toFileURL(url);
			File antBuildFile = new File(antBuildURL.getFile());
			// An empty targetName becomes null, so Ant runs the default target. The key itself
			// stays in the map and is passed on to Ant.
			String targetName = StringUtils.defaultIfEmpty(
					antProperties.get("targetName"), null);
			runAnt(antBuildFile, targetName, antProperties, monitor);
		} catch (IOException e) {
			throw new CoreException(Statuses.getErrorStatus(e,
					"Ant build file not found: " + path, DeployCore.getDefault()
							.getBundle()));
		}
	}

	protected final void runAnt(File antBuildFile, String targetName,
			Map<String, String> antProperties, IProgressMonitor monitor)
			throws CoreException {
		// Each Ant run starts its own server, and the finally block stops it whether the build
		// succeeds or fails.
		EventSocketServer socketServer = new LoggerEventSocketServer(context);
		try {
			socketServer.start();
			AntRunner runner = new AntRunner();
			runner.setBuildFileLocation(antBuildFile.getAbsolutePath());
			// With a null target, Ant uses the build file's default target.
			if (targetName != null) {
				runner.setExecutionTargets(new String[] { targetName });
			}
			Bundle bundle = Platform.getBundle("org.apache.ant");
			// antHome is the folder of the installed org.apache.ant bundle. It is put after the
			// caller's properties, so it replaces any antHome key they pass.
			URL antHomeURL = FileLocator.toFileURL(bundle.getEntry("/"));
			Map<String, String> vars = Maps.newHashMap();
			vars.putAll(antProperties);
			vars.put("antHome", new File(antHomeURL.getFile()).getAbsolutePath());
			runner.addUserProperties(vars);
			runner.addBuildLogger("org.apache.tools.ant.DefaultLogger");
			runner.run();
		} catch (Exception e) {
			throw new CoreException(Statuses.getErrorStatus(e,
					"An error occurs executing ANT script "
							+ antBuildFile.getAbsolutePath(), DeployCore
							.getDefault().getBundle()));
		} finally {
			socketServer.stopServerSocket();
			monitor.done();
		}
	}

	/**
	 * Maps each message level arriving on the event socket to the matching LaunchLogger level for
	 * one context. Error messages are logged without a throwable.
	 */
	protected static final class LoggerEventSocketServer extends
			EventSocketServer {

		private final DeployContext context;

		LoggerEventSocketServer(DeployContext context) {
			this.context = context;
		}

		public void debugMessage(String message) {
			LaunchLogger.logDebug(message, context);
		}

		public void errorMessage(String message) {
			LaunchLogger.logError(message, null, context);
		}

		public void infoMessage(String message) {
			LaunchLogger.logInfo(message, context);
		}

		public void warningMessage(String message) {
			LaunchLogger.logWarn(message, context);
		}
	}
}
