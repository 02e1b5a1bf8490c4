/*
 * Packs a component into a zip archive: the extra files and archive paths from the wizard context,
 * every file under the component's folder beneath "Components/", and a generated
 * Component.properties at the archive root. export builds two index-aligned lists, writes the
 * properties file into a fresh temporary directory and passes both lists to createZip. I/O
 * failures are logged, not thrown, and the temporary file and directory are deleted afterwards.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringUtils;

final class WR8ComponentExporter {

	static final String COMPONENT_PROPERTIES_FILE_NAME = "Component.properties";

	public static void export(final File zipFile,
			final WR8ExportComponentWizardContext wizardContext) {

		// files and their paths inside the archive
		final List<File> files = Lists
				.newArrayList(wizardContext.getFiles());
		final List<String> paths = Lists.newArrayList(wizardContext
				.getPaths());

		final ITopPluginType componentType = wizardContext.getComponentType();

		// add all files of the component folder
		final File folder = componentType.getFolder().getLocation()
				.toFile();
		// getFiles fills this set, and the loop below reads it with no change in between, so the
		// order of files appended to files matches the order of paths appended to paths; createZip
		// pairs the two lists by index.
		final Set<File> componentFiles = Sets.newHashSet();

		files.addAll(getFiles(folder, componentFiles));
		final String prefix = folder.getPath() + File.separator;
		for (final File f : componentFiles) {
			// Takes the path relative to the component folder; createZip writes '/' separators. For
			// a component folder ".../Foo", ".../Foo/a/b.xml" becomes "Components/a/b.xml".
			final String path = "Components/" + StringUtils.removeStart(f.getPath(), prefix);
			paths.add(path);
		}

		File tempDir = null;
		File unitProperties = null;
		try {
			tempDir = createTempDirectory();
			unitProperties = new File(tempDir, COMPONENT_PROPERTIES_FILE_NAME);

			final BufferedWriter out = new BufferedWriter(new FileWriter(
					unitProperties));
			try {
				out.write("name=" + componentType.getName() + "\n");
				out.write("author="
						+ componentType.getAuthor() + "\n");
				out.write("version=" + componentType.getVersion()
						+ "\n");
				out.write(ComponentsProjectType.class.getSimpleName() + "="
						+ componentType.getPluginModel().getType());
				out.close();
			} finally {
				IOUtils.closeQuietly(out);
			}

			files.add(unitProperties);
			paths.add(unitProperties.getName());
			createZip(files, paths, zipFile);

		} catch (final IOException e) {
			// The error is only logged, so export returns normally and the wizard still closes as
			// if it succeeded.
			Logs.logError(e, UnitsPlugin.getDefault().getBundle());
		} finally {
			// The file goes first because File.delete removes a directory only when it is empty.
			if (unitProperties != null) {
				unitProperties.delete();
			}
			if (tempDir != null) {
				tempDir.delete();
			}
		}

	}

	/**
	 * Writes one entry per index i, named paths.get(i) with platform separators turned into '/'
	 * and holding the bytes of files.get(i); both lists must have the same length and order, and a
	 * file that cannot be opened or copied is left out while the loop goes on.
	 */
	private static void createZip(final List<File> files,
			final List<String> paths, final File zipFile)
			throws FileNotFoundException {

		final byte[] buf = new byte[8192];

		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipFile));
			for (int i = 0; i < files.size(); i++) {

				FileInputStream in = null;
				try {
					in = new FileInputStream(files.get(i));
					out.putNextEntry(new ZipEntry(paths.get(i).replace(File.separatorChar, '/')));
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.closeEntry();
				} catch (final IOException ex) {
					// skip files that cannot be read
				} finally {
					IOUtils.closeQuietly(in);
				}

			}
		} finally {
			IOUtils.closeQuietly(out);
		}

	}

	/**
	 * Adds every regular file below element to files, recursing into subdirectories and skipping
	 * CVS and .svn directories, then returns a copy of the set; a null or non-File element adds
	 * nothing.
	 */
	private static List<File> getFiles(final Object element,
			final Set<File> files) {

		if (element == null || !(element instanceof File)) {
			return new ArrayList<File>(files);
		}
		final File[] children = ((File) element).listFiles((java.io.FileFilter) FileFilterUtils
				.makeCVSAware(FileFilterUtils.makeSVNAware(null)));
		if (children != null) {
			for (final File child : children) {

				// A file already in the set falls through to the recursive call, where listFiles
				// on a plain file returns null, so nothing more is added.
				if (child.isFile() && !files.contains(child)) {
					files.add(child);
				} else {
					getFiles(child, files);
				}

			}
		}

		return new ArrayList<File>(files);

	}

	/**
	 * Turns a uniquely named temporary file into a directory by deleting it and making a directory
	 * at the same path; a failed step raises IOException, and the directory is also registered for
	 * deletion at JVM exit.
	 */
	static File createTempDirectory() throws IOException {
		final File tempFile = File.createTempFile("wrtmp", null);
		if (!tempFile.getName().startsWith("wrtmp"))
			throw new IOException();
		if (!tempFile.delete())
			throw new IOException();
		if (!tempFile.mkdir())
			throw new IOException();
		FileUtils.forceDeleteOnExit(tempFile);
		return tempFile;
	}
}
