/*
 * Copies a directory laid out like the exporter's archive into an Eclipse project: Component.xml
 * and the "Components" subtree go into Components/<unitName>, Component.properties is left out,
 * and other top-level files and directories go to the same names at the project root.
 * importDirectory walks folders recursively and importFile creates or overwrites each workspace
 * file.
 */
package com.cyderex.ide.units.ui.wizards;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

final class WR8ComponentImporter {

	/**
	 * Instances of WR8ComponentImporter should not be created.
	 */
	private WR8ComponentImporter() {
	}

	public static final void importUnitFiles(final File sourceDir,
			final String unitName, final IProject targetProject)
			throws CoreException {

		final IFolder unitsFolder = targetProject.getFolder("Components");
		if (!unitsFolder.exists()) {
			unitsFolder.create(true, true, null);
		}
		// create throws when the folder already exists, so importing the same unit again merges
		// into the existing folder.
		final IFolder unitFolder = unitsFolder.getFolder(unitName);
		try {
			unitFolder.create(true, true, null);
		} catch (final CoreException e) {
			// Ignore if it already exists
		}

		for (final File file : toFileArray(sourceDir
				.listFiles((java.io.FileFilter) FileFilterUtils.makeCVSAware(FileFilterUtils
						.makeSVNAware(FileFilterUtils.fileFileFilter()))))) {

			if (file.getName().equals("Component.xml")) {
				importFile(file, unitFolder.getFile(file.getName()));
			}  else if (!file.getName().equals("Component.properties")){
				importFile(file, targetProject.getFile(file.getName()));
			} 
		}

		for (final File dir : toFileArray(sourceDir
				.listFiles((java.io.FileFilter) FileFilterUtils.makeCVSAware(FileFilterUtils
						.makeSVNAware(FileFilterUtils.directoryFileFilter()))))) {
			if (dir.getName().equals("Components")) {
				importDirectory(dir, unitFolder);
			} else {
				importDirectory(dir, targetProject.getFolder(dir.getName()));
			}
		}
	}

	/**
	 * Creates targetFolder when missing, recurses into subdirectories first and then copies the
	 * plain files; CVS and .svn subdirectories are skipped.
	 */
	private static final void importDirectory(final File sourceDir,
			final IFolder targetFolder) throws CoreException {

		if (!targetFolder.exists()) {
			targetFolder.create(true, true, null);
		}

		for (final File dir : toFileArray(sourceDir
				.listFiles((java.io.FileFilter) FileFilterUtils.makeCVSAware(FileFilterUtils
						.makeSVNAware(FileFilterUtils.directoryFileFilter()))))) {
			importDirectory(dir, targetFolder.getFolder(dir.getName()));
		}

		for (final File file : toFileArray(sourceDir
				.listFiles((java.io.FileFilter) FileFilterUtils.fileFileFilter()))) {
			importFile(file, targetFolder.getFile(file.getName()));
		}
	}

	/**
	 * A source file that cannot be opened is skipped without notice, while a workspace refusal is
	 * rethrown as IllegalStateException, which escapes importUnitFiles unchecked.
	 */
	private static final void importFile(final File sourceFile,
			final IFile targetFile) {
		InputStream inStream = null;
		try {
			inStream = FileUtils.openInputStream(sourceFile);
			try {
				// An existing target gets its content replaced from the stream.
				if (!targetFile.exists()) {
					targetFile.create(inStream, true, null);
				} else {
					// The force flag is set and no local history is kept for the replaced content.
					targetFile.setContents(inStream, true, false, null);
				}
			} catch (final CoreException e) {
				// the workspace refused the file; report it to the caller
				throw new IllegalStateException("Could not import " + sourceFile, e);
			}
		} catch (final IOException ex) {
			// the file is skipped
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	/**
	 * listFiles returns null when the path is not a directory or cannot be read; the empty array
	 * lets callers loop without a null check.
	 */
	private static final File[] toFileArray(final File[] files) {
		if (files == null) {
			return FileUtils.EMPTY_FILE_ARRAY;
		}
		return files;
	}

}
