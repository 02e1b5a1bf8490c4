package com.cyderex.ide.styles.editors;

import com.cyderex.ide.styles.core.IStylePage;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Editor input over a style page that lives outside the workspace (in a bundle's folder).
 */
final class StylePageEditorInput extends FileStoreEditorInput {

	private final IStylePage stylePage;

	StylePageEditorInput(IStylePage stylePage) {
		super(EFS.getLocalFileSystem().fromLocalFile(stylePage.getFileSystemFile()));
		this.stylePage = stylePage;
	}

	@Override
	public String getName() {
		return stylePage.getName();
	}
}
