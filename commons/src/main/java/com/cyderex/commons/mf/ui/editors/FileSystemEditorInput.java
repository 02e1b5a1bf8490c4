package com.cyderex.commons.mf.ui.editors;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Editor input for a file outside the workspace, optionally read-only.
 */
public class FileSystemEditorInput extends FileStoreEditorInput {

	private final boolean readOnly;

	public FileSystemEditorInput(IFileStore fileStore, boolean readOnly) {
		super(fileStore);
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * The default editor registered for the file's name; the system external editor when none is.
	 */
	public String getEditorId(IFileStore fileStore, IWorkbench workbench) {
		IEditorDescriptor descriptor = workbench.getEditorRegistry().getDefaultEditor(fileStore.getName());
		return descriptor != null ? descriptor.getId() : "org.eclipse.ui.systemExternalEditor";
	}
}
