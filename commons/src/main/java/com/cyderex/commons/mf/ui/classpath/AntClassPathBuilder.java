package com.cyderex.commons.mf.ui.classpath;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Writes the class path that the Ant scripts run with (property cyderex.classpath.file): one jar a
 * line, the jars of the project (its libraries, e.g. JDBC drivers) when a project is given.
 */
public final class AntClassPathBuilder {

	private AntClassPathBuilder() {
	}

	/**
	 * @return the absolute path of the written file
	 */
	public static String createClassPath(IProject project) throws IOException {
		List<String> entries = new ArrayList<String>();
		IPath location = project != null ? project.getLocation() : null;
		if (location != null && location.toFile().isDirectory()) {
			Collection<File> jars = FileUtils.listFiles(location.toFile(), new String[] { "jar" }, true);
			for (File jar : jars) {
				entries.add(jar.getAbsolutePath());
			}
		}
		File file = File.createTempFile("cyderex-classpath", ".txt");
		file.deleteOnExit();
		FileUtils.writeLines(file, StandardCharsets.UTF_8.name(), entries);
		return file.getAbsolutePath();
	}
}
