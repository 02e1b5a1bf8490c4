/*
 * Builds a mobile app in place of the generic job-based deploy: after the precondition check and
 * context setup, doLaunch schedules one background Job and returns. That job works out the output
 * folder, reads the stored credentials and the stopOnErrors flag from the configuration's task
 * maps, and runs a ProjectBuilder with them. It then reports problems to the deploy messages and
 * the Generation Errors view, and tells subclasses through onBuildStart and onBuildCompleted.
 * Views are updated through asyncExec on the display, since the job runs off the UI thread. The
 * job's finally block disposes the context, so the context must not be used after the job ends.
 */
package com.cyderex.ide.deploy.core.launching;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeployHelper;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.deploy.core.EclipseBuildMonitor;
import com.cyderex.ide.deploy.core.EclipseBuildPlatform;
import com.cyderex.ide.deploy.core.LaunchLogger;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.IWRUIConstants;
import com.cyderex.ide.ui.views.GenerationError;
import com.cyderex.ide.ui.views.GenerationErrorsView;
import com.cyderex.project.build.BuildError;
import com.cyderex.project.build.BuildPlatform;
import com.cyderex.project.build.tool.BuildProblem;
import com.cyderex.project.build.tool.BuildResult;
import com.cyderex.project.build.tool.ProjectBuilder;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.http.HttpHost;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.dom4j.Element;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.ui.IWorkbenchPage;

abstract class AbstractMobileLaunchConfigurationDelegate extends AbstractDeployLaunchConfigurationDelegate {

	/**
	 * Lower-cased in the failure message, giving text such as "Android  build failed".
	 */
	public String getLaunchTypeName() {
		return "build";
	}

	@Override
	protected void doLaunch(final ILaunchConfiguration configuration, IWebProject rootElement, IProgressMonitor monitor)
			throws CoreException {
		// Counted before the precondition check, so launches that stop there are counted too.
		UsageStatisticsManager.UsageStatisticsType.MOBILE_GENERATION.increment();
		IProject project = configuration.getFile().getProject();
		if (!this.checkDeployPreconditions(project, configuration)) {
			return;
		}
		final DeployContext context = new DeployContext(project, true);
		context.setLaunchConfiguration(configuration);
		if (rootElement != null) {
			context.setRootElement(rootElement);
		}
		this.updateContext(context);
		DeployCore.getDefault().notifyDeployStart(context, monitor);
		DeployCore.getDefault().notifyDeployMessage(context, "Preparing Build Environment", 2);
		// This monitor belongs to the launch; the build itself reports to the job's own monitor.
		monitor.worked(10);
		if (monitor.isCanceled()) {
			// A cancel at this point is reported as done, not as stopped, and no job is scheduled.
			DeployCore.getDefault().notifyDeployDone(context);
			context.dispose();
			return;
		}
		// Captures configuration and context; the context is disposed only when this job finishes.
		final Job buildJob = new Job("Mobile Application Build") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					BuildPlatform buildPlatform = new EclipseBuildPlatform();
					// Computed inside the job so that a failure to resolve the path goes through
					// the same error handling as the build.
					final File outputDir = computeOutputDir(buildPlatform, context);
					final File projectDir = context.getProjectFolder();
					final File buildConfigurationFile =
							configuration.getFile().getLocation().toFile();
					String serial = WRUIStartupPlugin.getCredentialsInfo().serial;
					String username = WRUIStartupPlugin.getCredentialsInfo().name;
					String password = WRUIStartupPlugin.getCredentialsInfo().password;
					// the mobile code generation task may disable stopping on errors
					boolean stopOnErrors = true;
					for (Map.Entry<String, Object> e : configuration.getAttributes().entrySet()) {
						// Matches task entries whose key starts with the TASKS key followed by a
						// dot and whose value is a map.
						if (e.getKey().startsWith(DeployLaunchAttribute.TASKS.getKey()+'.') && e.getValue() instanceof Map<?, ?>) {
							if (DeploymentTaskType.GENERATE_MOBILE_APP_CODE.id.equals(((Map<?, ?>)e.getValue()).get("type"))) {
								// The value is turned into a string first, so a missing value
								// becomes "null" and only "false", in any letter case, disables
								// stopping.
								if ("false".equalsIgnoreCase(((Map<?, ?>)e.getValue()).get("stopOnErrors")+"")) {
									stopOnErrors = false;
								}
								// Only the first mobile code generation task found is considered.
								break;
							}
						}
					}
					ProjectBuilder projectBuilder = ProjectBuilder.createNew(buildPlatform)
							.credentials(serial, username, password)
							.proxy(null, null, null, null)
							.outputDir(outputDir)
							.project(projectDir, buildConfigurationFile);
					// With stopOnErrors false the build is asked to carry on past errors, which
					// are then read from getErrors() below.
					projectBuilder.failOnError(stopOnErrors);
					onBuildStart(projectDir.getName());
					BuildResult buildResult = projectBuilder.build(new EclipseBuildMonitor(context, monitor));
					// On cancel, build problems and onBuildCompleted are skipped, but collected
					// errors are still logged.
					if (!monitor.isCanceled()){
						showBuildProblems(context, buildResult);
						onBuildCompleted(projectDir.getName(), buildResult);
					}
					// Each collected error cause goes to the launch log, followed by one summary
					// warning with the count and the Generation.xml hint.
					if (projectBuilder.getErrors().size() > 0) {
						for (BuildError e : projectBuilder.getErrors()) {
							LaunchLogger.logError(e.getCause(), null, context);
						}
						String hint = "See the Generation Errors view or the " +
								context.getProject().getName() + "/.Temp~/Generation.xml file for more details.";
						LaunchLogger.logWarn("Mobile application (" + context.getProject().getName() +
								") built with " + projectBuilder.getErrors().size() + " error(s). " +
								hint, context);
						updateErrorsView(context);
					}
					// Build task and deploy are reported done even when errors were collected;
					// only an exception reports the deploy as stopped.
					DeployCore.getDefault().notifyDeployTaskDone(context, DeploymentTaskType.BUILD_MOBILE_APP);
					DeployCore.getDefault().notifyDeployDone(context);
				} catch (Exception e) {
					String message = getName() + "  " + getLaunchTypeName().toLowerCase() + " failed";
					Logs.logError(e, message, DeployCore.getDefault().getBundle());
					DeployCore.getDefault().notifyDeployStopped(context, message, e);
					// The errors view is refreshed on failure too, so generation errors written
					// before the exception are still shown.
					updateErrorsView(context);
				} finally {
					if (context != null) {
						context.dispose();
					}
					monitor.done();
				}
				return Statuses.toOkCancelStatus(true);
			}
		};
		buildJob.schedule();
	}

	/**
	 * Maps ERROR, WARNING and INFO to message levels 0, 1 and 2; a severity outside these throws.
	 * With one error and two warnings only the error is sent; with only warnings, all are sent.
	 * Errors are also gathered against Model.wr for the view.
	 */
	private static void showBuildProblems(final DeployContext context, BuildResult buildResult) {
		final List<GenerationError> errors = Lists.newArrayList();
		boolean hasErrors = buildResult.hasProblems(BuildProblem.Severity.ERROR);
		for (BuildProblem problem : buildResult.getProblems()) {
			int severity;
			boolean errorView;
			switch (problem.getSeverity()) {
				case ERROR:
					severity = 0;
					errorView = true;
					break;
				case WARNING:
					severity = 1;
					errorView = false;
					break;
				case INFO:
					severity = 2;
					errorView = false;
					break;
				default:
					throw new RuntimeException("Missing severity in " + problem);
			}
			if (errorView) {
				errors.add(new GenerationError(context.getProject().getFile("Model.wr"), problem.getMessage()));
			}
			// when errors exist, only errors are reported
			if (!hasErrors || errorView) {
				DeployCore.getDefault().notifyDeployMessage(context, problem.getMessage(), severity);
			}
		}
		if (!errors.isEmpty()) {
			// Showing the view has to happen on the UI thread, so it is queued there instead of
			// run on the build job's thread.
			Displays.getDisplay().asyncExec(new Runnable() {
				public void run() {
					try {
						GenerationErrorsView view = (GenerationErrorsView) Workbenches.getActivePage()
								.showView(IWRUIConstants.ID_GENERATION_ERRORS_VIEW, null, IWorkbenchPage.VIEW_VISIBLE);
						view.addGenerationErrors(context.getProject(), errors);
					} catch (Throwable t) {
						Logs.logError(t, DeployCore.getDefault().getBundle());
					}
				}
			});
		}
	}

	/**
	 * Reads the generation errors stored for the project and shows them in the Generation Errors
	 * view; it does nothing when Model.wr has no loaded model.
	 */
	private static void updateErrorsView(final DeployContext context) {
		final IProject project = context.getProject();
		final IWebProject webProject = (IWebProject)MFPlugin.getDefault().getModel(project.getFile("Model.wr"));
		if (webProject == null) {
			return;
		}
		Element generationErrors = DeployHelper.getGenerationErrors(project);
		final List<GenerationError> errors = GenerationError.readErrors(project, webProject, generationErrors);
		Displays.getDisplay().asyncExec(new Runnable() {
			public void run() {
				try {
					GenerationErrorsView view = (GenerationErrorsView)Workbenches.getActivePage()
							.showView(IWRUIConstants.ID_GENERATION_ERRORS_VIEW, null, IWorkbenchPage.VIEW_VISIBLE);
					view.addGenerationErrors(project, errors);
				} catch (Throwable t) {
					Logs.logError(t, DeployCore.getDefault().getBundle());
				}
			}
		});
	}

	/**
	 * Removes spaces from the project name and fills the build_loc and project_name variables. For
	 * example, project "My App" with build_loc "/builds" gives /builds/MyApp; when build_loc is
	 * unknown, "${" stays in the path, so the result falls back to <install dir>/build/MyApp.
	 */
	private static File computeOutputDir(BuildPlatform buildPlatform, final DeployContext context) throws Exception {
		String projectName = StringUtils.remove(context.getProject().getName(), " ");
		String path = "${build_loc}/${project_name}";
		Map<String, String> vars = WRVariablesUtils.getVariables();
		vars.put("project_name", projectName);
		path = new StrSubstitutor(vars).replace(path);
		if (path.contains("${")) {
			return new File(WRVariablesUtils.getInstallDir(), "build/" + projectName);
		}
		return new File(path);
	}

	/**
	 * Fired when the build start.
	 * @param projectName the project name
	 */
	protected abstract void onBuildStart(String projectName);

	/**
	 * Fired when the build is completed.
	 * @param projectName the project name
	 * @param buildResult the build result
	 */
	protected abstract void onBuildCompleted(String projectName, BuildResult buildResult);

	/**
	 * Returns null when no proxy data is given; otherwise a host made of its host and port.
	 */
	private static HttpHost getProxy(IProxyData proxyData) {
		if (proxyData == null) {
			return null;
		}
		return new HttpHost(proxyData.getHost(), proxyData.getPort());
	}

	/**
	 * Returns credentials only when proxy data exists and the proxy requires authentication;
	 * otherwise null.
	 */
	private static Credentials getProxyCredentials(IProxyData proxyData) {
		if (proxyData == null) {
			return null;
		}
		if (!proxyData.isRequiresAuthentication()) {
			return null;
		}
		return new UsernamePasswordCredentials(proxyData.getUserId(), proxyData.getPassword());
	}


}
