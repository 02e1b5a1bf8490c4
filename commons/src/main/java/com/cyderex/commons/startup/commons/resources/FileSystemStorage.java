/*
 * Presents a file on disk as read-only Eclipse storage. Each getContents call opens a new stream
 * that the caller must close, and an open failure becomes a CoreException whose error status names
 * the file and keeps the cause.
 */
package com.cyderex.commons.startup.commons.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;

/** A file of the file system (outside the workspace) as editor storage; it can't be written. */
public final class FileSystemStorage extends PlatformObject implements IStorage {

	private final File file;

	public FileSystemStorage(File file) {
		this.file = file;
	}

	@Override
	public InputStream getContents() throws CoreException {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.commons", "Could not read " + file, e));
		}
	}

	@Override
	public IPath getFullPath() {
		// The full path is the file's absolute path, so two instances on the same file report
		// equal paths.
		return new Path(file.getAbsolutePath());
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
