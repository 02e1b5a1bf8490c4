/*
 * An Eclipse job that generates the compilable mobile application for a project. It works out the
 * output directory from the project's outputPath attribute and stores it on the shared context,
 * where EmulateMobileAppJob later reads it. It then runs ProjectGenerator with failOnError off
 * and, if the generator reports errors, stores the project's generation errors on the context. The
 * finally block notifies the GENERATE_MOBILE_APPLICATION task as done whether the job succeeds or
 * fails.
 */
package com.cyderex.ide.deploy.core.mobile.jobs;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.UsageStatisticsManager;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeployHelper;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.deploy.core.EclipseBuildMonitor;
import com.cyderex.ide.deploy.core.EclipseBuildPlatform;
import com.cyderex.project.build.BuildPlatform;
import com.cyderex.project.build.tool.ProjectGenerator;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class GenerateMobileAppJob extends Job {

	private final DeployContext context;

	public GenerateMobileAppJob(DeployContext context) {
		super("Generate Mobile Application");
		this.context = context;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			// Counted once per run, before anything can fail.
			UsageStatisticsManager.UsageStatisticsType.MOBILE_GENERATION.increment();
			monitor.beginTask("", 100);
			monitor.subTask("Generating Application...");

			BuildPlatform buildPlatform = new EclipseBuildPlatform();
			File outputDir = computeOutputDir(buildPlatform, context);
			// Stored before generation starts, so the context holds the folder even if generation
			// throws.
			context.setOutputFolder(outputDir);

			ProjectGenerator projectGenerator = ProjectGenerator
					.createNew(buildPlatform);
			// With failOnError off, failures are detected through getErrors after generate
			// returns.
			projectGenerator.failOnError(false);
			projectGenerator.project(context.getProjectFolder());
			projectGenerator.modelFile(DeployHelper
					.createCompilableMobileProjectFile(context));
			projectGenerator.outputDir(outputDir);

			// The sub-monitor takes all 100 units of this job's progress.
			projectGenerator.generate(new EclipseBuildMonitor(context,
					new SubProgressMonitor(monitor, 100)));

			// The errors stored on the context come from DeployHelper for the whole project, not
			// from the generator's own list.
			if (projectGenerator.getErrors().size() > 0) {
				context.setGenerationErrors(DeployHelper
						.getGenerationErrors(context.getProject()));
			}

			return Status.OK_STATUS;
		} catch (Throwable e) {
			Logs.logError(e, "Unable to emulate mobile application",
					DeployCore.getDefault().getBundle());

			return Status.CANCEL_STATUS;
		} finally {
			DeployCore.getDefault().notifyDeployTaskDone(context,
					DeploymentTaskType.GENERATE_MOBILE_APPLICATION);
		}
	}

	/**
	 * Resolves the output directory. It strips spaces from the project name, reads the root
	 * element's outputPath attribute (using the default template when it is null or empty), then
	 * substitutes the workspace variables plus project_name.
	 */
	private static File computeOutputDir(BuildPlatform buildPlatform,
			DeployContext context) throws CoreException {
		// E.g. "My App" becomes "MyApp", which is used both in substitution and in the fallback
		// path.
		String projectName = StringUtils.remove(context.getProject().getName(),
				" ");
		String path = context.getRootElement().valueOf("@outputPath");

		if (Strings.isNullOrEmpty(path))
			path = "${mobileapps_loc}/${project_name}";

		Map<String, String> vars = WRVariablesUtils.getVariables();
		vars.put("project_name", projectName);
		// E.g. with mobileapps_loc set to /home/u/mobileapps, the default template resolves to
		// /home/u/mobileapps/MyApp.
		path = new StrSubstitutor(vars).replace(path);

		// Any variable left unresolved falls back to a mobileapps folder under the install
		// directory. A "plugins" folder there decides whether it sits directly in the install
		// directory or under CydeRex.
		if (path.contains("${")) {
			File mobileappsDir = null;

			// E.g. install dir /opt/ide containing plugins gives /opt/ide/mobileapps/MyApp;
			// otherwise the result is /opt/ide/CydeRex/mobileapps/MyApp.
			if (new File(buildPlatform.getInstallDir(), "plugins").exists()) {
				mobileappsDir = new File(buildPlatform.getInstallDir(),
						"mobileapps");
			} else {
				mobileappsDir = new File(buildPlatform.getInstallDir(),
						"CydeRex/mobileapps");
			}

			// The fallback ignores the configured path entirely, keeping only the space-free
			// project name.
			return new File(mobileappsDir, projectName);
		} else {
			return new File(path);
		}
	}
}
