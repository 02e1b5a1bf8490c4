/*
 * Recreates a folder of a bundle, with all its subfolders, inside a workspace project.
 * copyResources lists every bundle entry under the folder and turns each entry URL into a path
 * relative to that folder. It then creates folders through createFolder, or writes files,
 * overwriting files that already exist. createFolder first creates any missing parent folders, so
 * a file can be written whatever order the bundle returns its entries in.
 */
package com.cyderex.commons.mf.ui.samples.wizards;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.osgi.framework.Bundle;

/**
 * Copies the files of a sample kept in a bundle into a project.
 */
public final class SampleProjectCreationHelper {

	private SampleProjectCreationHelper() {
	}

	/**
	 * Copies the folder resourcePath of bundle pluginId (with its subfolders) into project,
	 * replacing files of the same path.
	 */
	public static void copyResources(String resourcePath, IProject project, IProgressMonitor monitor, String pluginId)
			throws URISyntaxException, IOException, CoreException {
		// An unknown plugin id gives a null bundle, which is reported as an IOException rather
		// than left to fail later.
		Bundle bundle = Platform.getBundle(pluginId);
		if (bundle == null) {
			throw new IOException("No bundle " + pluginId);
		}
		// The trailing slash keeps the separator out of the relative paths: "samples/a" becomes
		// "samples/a/", so the entry ".../samples/a/x/y.txt" yields "x/y.txt".
		String root = resourcePath.endsWith("/") ? resourcePath : resourcePath + "/";
		// findEntries can return null when nothing matches, which the loop condition below allows
		// for.
		Enumeration<URL> entries = bundle.findEntries(root, "*", true);
		// Entries are gathered first so that the progress total is known before any work starts.
		List<URL> urls = new ArrayList<URL>();
		while (entries != null && entries.hasMoreElements()) {
			urls.add(entries.nextElement());
		}
		SubMonitor progress = SubMonitor.convert(monitor, "Copying sample", urls.size());
		for (URL url : urls) {
			String path = url.getPath();
			// If root does not occur in the URL path, the whole path is used as the relative path.
			int i = path.indexOf(root);
			String relative = i < 0 ? path : path.substring(i + root.length());
			// The entry for the root folder itself leaves an empty relative path; it still counts
			// one unit of progress.
			if (relative.isEmpty()) {
				progress.worked(1);
				continue;
			}
			// Folder entries end with '/'.
			if (relative.endsWith("/")) {
				createFolder(project.getFolder(relative), progress.newChild(1));
				continue;
			}
			IFile file = project.getFile(new Path(relative));
			if (file.getParent() instanceof IFolder) {
				// Parent folders made here use a null monitor, so they add no progress units.
				createFolder((IFolder) file.getParent(), null);
			}
			// The stream is closed even when create or setContents fails; setContents forces the
			// write and keeps no local history.
			try (InputStream in = url.openStream()) {
				if (file.exists()) {
					file.setContents(in, true, false, progress.newChild(1));
				} else {
					file.create(in, true, progress.newChild(1));
				}
			}
		}
	}

	private static void createFolder(IFolder folder, IProgressMonitor monitor) throws CoreException {
		// An existing folder ends the recursion; a project parent is not an IFolder, so the
		// recursion also stops at the top level.
		if (folder.exists()) {
			return;
		}
		if (folder.getParent() instanceof IFolder) {
			createFolder((IFolder) folder.getParent(), monitor);
		}
		folder.create(true, true, monitor);
	}
}
