package com.cyderex.project.build;

import java.io.File;
import java.util.Set;

/** What the host program offers a build: where it is installed, its plug-ins and edition. */
public interface BuildPlatform {

	File getInstallDir();

	/** "version.buildId". */
	String getVersion();

	String getEdition() throws BuildException;

	/** The folder of an installed plug-in. */
	File getPlugin(String id);

	/** The installed (not workspace) plug-in projects of a nature. */
	Set<File> getPlugins(ProjectNature nature);
}
