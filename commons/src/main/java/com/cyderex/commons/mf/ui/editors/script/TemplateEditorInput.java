/*
 * Wraps a java.io.File as a workbench editor input, so an editor can open a template file that is
 * not a workspace resource. getStorage hands the editor an IStorage that opens a new
 * FileInputStream each time the contents are read. The path is the file's absolute path, and the
 * tooltip passes that path through a pluggable provider. Equality and hash code follow the File,
 * so two inputs for the same pathname count as one editor input.
 */
package com.cyderex.commons.mf.ui.editors.script;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PlatformUI;

/**
 * A template file outside the workspace (e.g. in an installed plug-in), shown under a path the
 * user recognizes.
 */
public class TemplateEditorInput extends PlatformObject implements IStorageEditorInput, IPathEditorInput {

	/** The path shown for a file. */
	public interface ITemplateEditorPerceivedPathProvider {

		/**
		 * Shows the absolute path's plain string form, unchanged.
		 */
		ITemplateEditorPerceivedPathProvider DEFAULT = path -> path.toString();

		String getPerceivedPath(IPath path);
	}

	protected final File file;

	private final ITemplateEditorPerceivedPathProvider pathProvider;

	public TemplateEditorInput(File file, ITemplateEditorPerceivedPathProvider pathProvider) {
		this.file = file;
		// A null provider falls back to DEFAULT, so getToolTipText never has to check for null.
		this.pathProvider = pathProvider == null ? ITemplateEditorPerceivedPathProvider.DEFAULT : pathProvider;
	}

	public File getFile() {
		return file;
	}

	@Override
	public IPath getPath() {
		// Built from the absolute path on every call, so a relative File still yields a full path.
		return new Path(file.getAbsolutePath());
	}

	@Override
	public IStorage getStorage() throws CoreException {
		return new IStorage() {
			@Override
			public <A> A getAdapter(Class<A> adapter) {
				return null;
			}

			@Override
			public InputStream getContents() throws CoreException {
				try {
					// Each call opens a new stream that the caller must close; a missing file
					// raises FileNotFoundException, which is an IOException and so becomes a
					// CoreException.
					return new FileInputStream(file);
				} catch (java.io.IOException e) {
					throw new CoreException(new Status(IStatus.ERROR, PlatformUI.PLUGIN_ID, e.getMessage(), e));
				}
			}

			@Override
			public IPath getFullPath() {
				// The outer input's getPath, so the storage and the input report the same absolute
				// path.
				return getPath();
			}

			@Override
			public String getName() {
				return file.getName();
			}

			@Override
			public boolean isReadOnly() {
				// File.canWrite is false for a file that does not exist, so such a file also
				// reports read-only.
				return !file.canWrite();
			}
		};
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		// Picks the image the editor registry associates with the file name, e.g. by its
		// extension.
		return PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(file.getName());
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public IPersistableElement getPersistable() {
		// Null means the workbench cannot save this input and will not reopen it on restart.
		return null;
	}

	@Override
	public String getToolTipText() {
		return pathProvider.getPerceivedPath(getPath());
	}

	@Override
	public boolean equals(Object obj) {
		// File.equals compares pathnames, so a relative and an absolute File for the same template
		// are not equal.
		return obj instanceof TemplateEditorInput && ((TemplateEditorInput) obj).file.equals(file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}
}
