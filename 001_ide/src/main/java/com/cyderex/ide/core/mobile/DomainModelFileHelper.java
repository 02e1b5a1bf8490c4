package com.cyderex.ide.core.mobile;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.core.WRCorePlugin;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;

final class DomainModelFileHelper {

	/**
	 * Returns 0 when the file is inaccessible or out of sync with the file system. With DEBUG set
	 * it returns the current time instead.
	 */
	static long computeLastModifiedFile(IFile file) {
		if (DataServiceDomainModels.DEBUG) {
			Logs.logError("Remove this code", WRCorePlugin.getDefault().getBundle());
			return System.currentTimeMillis();
		}

		if (file.isAccessible() && file.isSynchronized(IResource.DEPTH_INFINITE)) {

			return file.getLocation()
					.toFile()
					.lastModified();
		}
		return 0;
	}

	/**
	 * Computes the source (properties file) of the domain model under the given project.
	 * 
	 * @param project - a web application project.
	 * @return the source (properties file) of the web application's domain model.
	 */
	@Nonnull
	public static IFile computeSourceFile(IProject project) {
		// The path is relative to the project root; the returned handle may point to a file that
		// does not exist.
		return project.getFile(new Path("Model/DomainModel/Properties.wr"));
	}
}
