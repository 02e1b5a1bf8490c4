/*
 * Runs a generator Ant script bundled in the com.cyderex.ide.ui plug-in inside the running JVM,
 * passing the input file and a fresh temporary target directory as user properties. The single
 * static method builds the property map, locates the script through the bundle, parses it into a
 * new Ant Project and runs its default target, reporting progress to an optional monitor. Failures
 * are logged instead of thrown, and the temporary directory is deleted on every exit path.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.eclipse.ant.core.AntCorePlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public final class WebAppGeneratorRunner {

	private static final String ANT_FILE_PATH = "Scripts/WebAppGenerator.xml";

	/**
	 * Runs the default target of the bundled Ant script with the properties below. It returns
	 * false when anything thrown is caught and logged. A BuildException from the target is passed
	 * to fireBuildFinished first and then rethrown, so it is logged and gives false too.
	 */
	public static boolean executeCommand(IProgressMonitor monitor, String label, String inputFilePath) {
		File targetDir = null;
		try {
			Map<String, String> properties = new HashMap<String, String>();
			if (monitor != null) {
				// Ten units in total: three are reported after the properties are set, three after
				// parsing, and done() closes the task once the target succeeds.
				monitor.beginTask(Strings.nullToEmpty(label), 10);
			}
			// Points the script at the java executable of the JRE that runs the IDE; building it
			// with File gives the platform's separator.
			properties.put("jvm", new File(System.getProperty("java.home"), "bin/java").getPath());
			properties.put("vmargs", " -Xms40m -Xmx384m");
			properties.put("timeout", "600000");
			properties.put("cyderex.home", Platform.getInstallLocation().getURL().getFile());
			properties.put("inputfile.path", inputFilePath);
			// Each call creates a new temporary directory as the target, deleted after the run.
			targetDir = Files.createTempDir();
			properties.put("targetdir.path", targetDir.getAbsolutePath());
			Bundle bundle = Platform.getBundle("com.cyderex.ide.ui");
			// toFileURL yields a file: URL, extracting the entry to disk if needed, so a plain
			// File can be built from it for the parser.
			URL antScriptURL = FileLocator.toFileURL(bundle.getEntry(ANT_FILE_PATH));
			File antScriptFile = new File(antScriptURL.getFile());
			Project project = new Project();
			project.init();
			ProjectHelper helper = ProjectHelper.getProjectHelper();
			Iterator<Entry<String, String>> propIt =  properties.entrySet().iterator();
			while (propIt.hasNext()) {
				Entry<String, String> prop = propIt.next();
				project.setUserProperty(prop.getKey(), prop.getValue());
			}
			// Set as user properties so that property definitions inside the script cannot
			// override these values.
			project.setUserProperty("ant.file", antScriptFile.getAbsolutePath());
			project.setUserProperty("ant.home", AntCorePlugin.getPlugin().getPreferences().getDefaultAntHome());
			if (monitor != null) {
				monitor.worked(3);
			}
			helper.parse(project, antScriptFile);
			if (monitor != null) {
				monitor.worked(3);
			}
			// The BuildException is held and rethrown only after fireBuildFinished, so build
			// listeners always get the finished event, with the failure when there is one.
			Exception exc = null;
			try {
				project.fireBuildStarted();
                project.executeTarget(project.getDefaultTarget());
			}
			catch (BuildException e) {
				exc = e;
			}
			finally {
				project.fireBuildFinished(exc);
			}
			if (exc != null) {
				throw exc;
			}
			if (monitor != null) {
				monitor.done();
			}
			return true;
		}
		catch (Throwable e) {
			Logs.logError(e, "Unable to execute ant file: " + ANT_FILE_PATH, WRUIPlugin.getDefault().getBundle());
		}
		finally {
			// deleteQuietly accepts null, which covers a failure before the temporary directory
			// was created.
			FileUtils.deleteQuietly(targetDir);
		}
		return false;
	}
	
}
