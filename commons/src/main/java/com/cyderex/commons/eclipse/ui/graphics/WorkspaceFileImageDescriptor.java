/*
 * Builds SWT image data from a workspace file's contents each time it is asked for. It serves only
 * 100% zoom and answers null when the file is inaccessible or can't be read or decoded. Equality
 * and the hash follow the file alone.
 */
package com.cyderex.commons.eclipse.ui.graphics;

import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.ImageData;

/** An image read from a workspace file each time its data is asked for; null when it can't be read. */
public class WorkspaceFileImageDescriptor extends ImageDescriptor {

	private final IFile file;

	public WorkspaceFileImageDescriptor(IFile file) {
		this.file = file;
	}

	public IFile getFile() {
		return file;
	}

	@Override
	public ImageData getImageData(int zoom) {
		// Every zoom other than 100, and any file that isn't accessible, gets null.
		if (zoom != 100 || !file.isAccessible()) {
			return null;
		}
		// Passing true forces the read even when the workspace is out of sync with the file
		// system. Try-with-resources closes the stream.
		try (InputStream in = file.getContents(true)) {
			return new ImageData(in);
		} catch (SWTException | java.io.IOException | org.eclipse.core.runtime.CoreException e) {
			return null;
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Comparing by file alone matches hashCode, so two descriptors of one file count as the
		// same key.
		return obj instanceof WorkspaceFileImageDescriptor && ((WorkspaceFileImageDescriptor) obj).file.equals(file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}
}
