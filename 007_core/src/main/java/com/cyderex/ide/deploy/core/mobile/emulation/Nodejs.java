/*
 * Locates the bundled Node.js runtime and installs it on demand. ensureAvailability checks for a
 * marker file in the target directory, named after the checksum in the OS-specific
 * nodejs.properties. When the marker is missing, it passes that platform's zip and the directory
 * to the Ant target setup.nodejs, then creates the marker so later calls skip the setup. Setting
 * the nodejsDir system property points getDirectory at a custom folder and makes
 * ensureAvailability do nothing.
 */
package com.cyderex.ide.deploy.core.mobile.emulation;

import com.google.common.io.Closer;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.ide.deploy.core.AntBuildListener;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.eclipse.ant.core.AntCorePlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

public final class Nodejs {
	private Nodejs() {
		// Hidden constructor
	}

	/**
	 * Resolution order: the nodejsDir property, then "Nodejs" when the install dir has a plugins
	 * folder, otherwise "CydeRex/Nodejs".
	 */
	public static File getDirectory() {
		String customNodejs = System.getProperty("nodejsDir");
		if (customNodejs != null) {
			return new File(customNodejs);
		}
		if (new File(getInstallDir(), "plugins").exists()) {
			// Product
			return new File(getInstallDir(), "Nodejs");
		}
		return new File(getInstallDir(), "CydeRex/Nodejs");
	}

	private static File getInstallDir() {
		// Under a PDE launch, the parent of the workspace root stands in as the install directory.
		if ("true".equals(System.getProperty("eclipse.pde.launch"))) {
			// Development environment
			return Workspaces.getRoot().getLocation().toFile().getParentFile();
		} else {
			return new File(Platform.getInstallLocation().getURL().getFile());
		}
	}

	public static void ensureAvailability(DeployContext context, IProgressMonitor monitor) throws CoreException {
		// A custom directory is used as it is, with no checksum check or setup.
		if (System.getProperty("nodejsDir") != null) {
			return;
		}
		try {
			File nodejsDir = Nodejs.getDirectory();
			String checksum = StringUtils.trim(Nodejs.getProperties().getProperty("checksum"));
			if (!isValid(nodejsDir, checksum)) {
				setup(getSourceZip(), nodejsDir, context);
				// The marker is created only after the Ant target returns, so a failed setup is
				// retried on the next call.
				new File(nodejsDir, checksum).createNewFile();
			}
		} catch (Throwable t) {
			throw new CoreException(Statuses.getErrorStatus(t,
					"Unable to setup " + "Nodejs", DeployCore.getDefault().getBundle()));
		}
	}

	/**
	 * Configures a fresh Ant project by hand, with the script path and Ant home, passes the zip
	 * and target folder as user properties, and forwards build messages to the deploy context at
	 * info level.
	 */
	private static void setup(File sourceZip, File nodejsDir, DeployContext context) throws Exception {
		File antScriptFile = new File(Bundles.getDirectory(DeployCore.getDefault().getBundle()),
				"Scripts/Nodejs.xml");
		Project project = new Project();
		project.init();
		ProjectHelper helper = ProjectHelper.getProjectHelper();
		project.addReference("ant.projectHelper", helper);
		project.setUserProperty("ant.file", antScriptFile.getAbsolutePath());
		project.setUserProperty("ant.home",
				AntCorePlugin.getPlugin().getPreferences().getDefaultAntHome());
		project.setUserProperty("nodejs.source.zip", sourceZip.getAbsolutePath());
		project.setUserProperty("nodejs.dir", nodejsDir.getAbsolutePath());
		project.addBuildListener(new AntBuildListener(context, Project.MSG_INFO));
		helper.parse(project, antScriptFile);
		project.executeTarget("setup.nodejs");
	}

	/**
	 * version is the checksum text; a directory without a file of that name counts as not set up.
	 */
	private static boolean isValid(File nodejsDir, String version) {
		if (!nodejsDir.exists()) {
			return false;
		}
		return new File(nodejsDir, version).exists();
	}

	/**
	 * Any OS that is neither macOS nor Linux gets the Windows x86_64 archive.
	 */
	private static File getSourceZip() throws Throwable {
		if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_MAC_OSX) {
			return new File(Bundles.getDirectory(Platform.getBundle("com.cyderex.mobile.nodejs.macosx")),
					"wrnodejs-macosx.zip");
		} else {
			if (SystemUtils.IS_OS_LINUX) {
				return new File(Bundles.getDirectory(Platform.getBundle("com.cyderex.mobile.nodejs.linux.x86_64")),
						"wrnodejs-linux.x86_64.zip");
			} else {
				return new File(Bundles.getDirectory(Platform.getBundle("com.cyderex.mobile.nodejs.win32.x86_64")),
						"wrnodejs-win32.x86_64.zip");
			}
		}
	}

	/**
	 * Uses the same OS choice as getSourceZip, so the checksum always matches the archive that
	 * would be installed. The Closer closes the stream whether or not load fails.
	 */
	private static Properties getProperties() throws Throwable {
		File propFile =  null;
		if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_MAC_OSX) {
			propFile = new File(Bundles.getDirectory(Platform.getBundle("com.cyderex.mobile.nodejs.macosx")),
					"nodejs.properties");
		} else {
			if (SystemUtils.IS_OS_LINUX) {
				propFile = new File(Bundles.getDirectory(Platform.getBundle("com.cyderex.mobile.nodejs.linux.x86_64")),
						"nodejs.properties");
			} else {
				propFile = new File(Bundles.getDirectory(Platform.getBundle("com.cyderex.mobile.nodejs.win32.x86_64")),
						"nodejs.properties");
			}
		}
		Properties properties = new Properties();

		Closer closer = Closer.create();
		try {
			InputStream input = closer.register(new FileInputStream(propFile));
			properties.load(input);
		} catch (Throwable e) {
			throw closer.rethrow(e);
		} finally {
			closer.close();
		}
		return properties;
	}
}
