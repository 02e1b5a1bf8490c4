/*
 * Runs an Ant build file from the project as a deployment task. configure reads the build file
 * path, an optional target and extra properties from the task settings. doRun builds the Ant
 * property map in layers: Ant default preferences, Ant custom preferences, locations taken from
 * the DeployContext, and then the configured properties. It then hands the map to runWorkspaceAnt.
 * A later layer overwrites an earlier key with the same name.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.ide.deploy.core.AntProperty;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeploymentTaskType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.ant.core.AntCorePlugin;
import org.eclipse.ant.core.Property;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class AntScriptJob extends AbstractDeploymentJob {

	private String buildFilePath;
	private String preferredTargetName;
	private Collection<AntProperty> fAntProperties;

	public AntScriptJob(DeployContext context) {
		super(DeploymentTaskType.ANT, context);
	}

	@Override
	protected void configure(Map<String, String> properties)
			throws CoreException {
		buildFilePath = properties.get("buildFile");
		// An empty target becomes null, which makes runAnt fall back to the build file's default
		// target.
		preferredTargetName = Strings.emptyToNull(properties
				.get("target"));
		// Parsed from the single "properties" setting into name/value items, which doRun applies
		// last.
		fAntProperties = AntProperty.get(properties
				.get("properties"));
	}

	@Override
	protected String getStartName() {
		return "Executing ANT script: " + buildFilePath;
	}

	@Override
	protected String getCompletionName(boolean succeded) {
		return "ANT script execution " + (succeded ? "done" : "error");
	}

	@Override
	protected void doRun(IProgressMonitor monitor, int port)
			throws CoreException {
		try {
			// Two units: one is reported after the properties are assembled, and runWorkspaceAnt
			// receives the monitor for the rest.
			monitor.beginTask("Executing ANT Script " + buildFilePath, 2);
			Map<String, String> antProperties = new HashMap<String, String>();
			// The preference arrays are untyped, so only Property entries are copied.
			for (Object obj : AntCorePlugin.getPlugin().getPreferences()
					.getDefaultProperties()) {
				if (obj instanceof Property) {
					Property prop = (Property) obj;
					antProperties.put(prop.getName(), prop.getValue());
				}
			}
			for (Object obj : AntCorePlugin.getPlugin().getPreferences()
					.getCustomProperties()) {
				if (obj instanceof Property) {
					Property prop = (Property) obj;
					antProperties.put(prop.getName(), prop.getValue());
				}
			}
			DeployContext context = getDeployContext();
			antProperties.put("output_folder", context.getOutputFolder().getAbsolutePath());
			// Mobile projects get buildDir, plus a platform value for the Android or iOS launch
			// types; any other launch type gets no platform. Non-mobile projects get
			// local_web_app_folder only when the context has one.
			if (ProjectNatures.hasNature(context.getProject(), "com.cyderex.ide.MobileNature")) {
				antProperties.put("buildDir", context.getMobileBuildDir().getAbsolutePath());
				if("com.cyderex.ide.deploy.core.AndroidMobileLaunchConfigurationType".equals(context.getLaunchConfiguration().getType().getIdentifier())) {
					antProperties.put("platform", "android");
				} else if("com.cyderex.ide.deploy.core.IOSMobileLaunchConfigurationType".equals(context.getLaunchConfiguration().getType().getIdentifier())) {
					antProperties.put("platform", "ios");
				}
			} else if (context.getLocalWebAppFolder() != null) {
				antProperties.put("local_web_app_folder", context.getLocalWebAppFolder().getAbsolutePath());
			}
			antProperties.put("project_folder", context.getProjectFolder().getAbsolutePath());
			antProperties.put("project_name", context.getProject().getName());
			if (antProperties != null) {
				// Configured properties go in last, so they override preference and context values
				// of the same name.
				for (AntProperty prop : fAntProperties) {
					antProperties.put(prop.name, prop.getValue());
				}
			}
			monitor.worked(1);
			runWorkspaceAnt(buildFilePath, preferredTargetName, antProperties, monitor);
		} finally {
			monitor.done();
		}
	}

}
