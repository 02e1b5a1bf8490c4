/*
 * Packs the deployment output folder into a WAR file by running the plugin's "WAR.xml" Ant script,
 * after an optional custom-assembly hook. It records the resulting archive path in the shared
 * deploy context for later steps. The file name comes from configure and may contain the
 * "${project_name}" placeholder.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.cyderex.commons.base.Strings2;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeploymentTaskType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class WarCreatorJob extends AbstractDeploymentJob {

	private static final String DEFAULT_WAR_FILE_NAME = "${project_name}.war";
	private String fileName;
	/**
	 * Overwritten by configure: anything but the exact string "true", including a missing key,
	 * turns it off.
	 */
	private boolean deleteOutputFolder = true;

	public WarCreatorJob(DeployContext context) {
		super(DeploymentTaskType.WAR, context);
	}

	@Override
	protected void configure(Map<String, String> properties)
			throws CoreException {
		fileName = properties.get("fileName");
		deleteOutputFolder = "true".equals(properties.get("deleteDeploymentFolder"));
	}

	@Override
	protected String getStartName() {
		return new StringBuilder("Creating WAR ").append(fileName).toString();
	}

	@Override
	protected String getCompletionName(boolean succeded) {
		return new StringBuilder("WAR creation ").append(
				succeded ? "done" : "error").toString();
	}

	@Override
	protected void doRun(IProgressMonitor monitor, int port)
			throws CoreException {
		try {
			monitor.beginTask("Creating WAR Archive", 3);
			DeployContext context = getDeployContext();
			if (context.getCustomAssembly() != null) {
				context.getCustomAssembly().preArchive();
			}
			monitor.worked(1);
			String projectName = context.getProject().getName();
			// Example: an empty or missing name gives "${project_name}.war", so project "shop"
			// yields "shop.war".
			fileName = Strings2.defaultIfEmpty(fileName, DEFAULT_WAR_FILE_NAME);
			fileName = fileName.replace("${project_name}", projectName);
			Map<String, String> antProperties = new HashMap<String, String>();
			File outputFolder = context.getOutputFolder();
			antProperties.put("OUTPUT_FOLDER", outputFolder.getAbsolutePath());
			antProperties.put("FILE_NAME", fileName);
			if (deleteOutputFolder) {
				antProperties.put("delete_output_folder", "true");
			}
			// The WAR sits beside the output folder, e.g. /ws/build/out gives /ws/build/shop.war.
			context.setResultArchiveFile(new File(
					outputFolder.getParentFile(), fileName));
			try {
				monitor.setTaskName(new StringBuilder("Creating WAR Archive ")
						.append(context.getResultArchiveFile()
								.getCanonicalPath()).toString());
			} catch (Exception e) {
			}
			monitor.worked(1);
			runPluginAnt("WAR.xml", antProperties, monitor);
		} finally {
			// Runs in finally, so progress ends even when the Ant script fails.
			monitor.done();
		}
	}

}
