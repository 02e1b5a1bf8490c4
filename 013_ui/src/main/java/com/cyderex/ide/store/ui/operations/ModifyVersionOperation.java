/*
 * Progress operation that updates a version in the store along with its binary, templates, sample
 * project and style project files, any of which may be null. Unlike creation, it takes no parent
 * item and yields no id.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IVersion;

import java.io.File;

import javax.annotation.Nullable;

final class ModifyVersionOperation extends AbstractVoidStoreOperation {

	private final IVersion version;
	private final File binaryFile;
	private final File templatesFile;
	private final File sampleProjectFile;
	private final File styleProjectFile;

	public ModifyVersionOperation(IVersion version, @Nullable File binaryFile, @Nullable File templatesFile, @Nullable File sampleProjectFile,
			@Nullable File styleProjectFile) {
		this.version = version;
		this.binaryFile = binaryFile;
		this.templatesFile = templatesFile;
		this.sampleProjectFile = sampleProjectFile;
		this.styleProjectFile = styleProjectFile;
	}

	@Override
	protected void doRun() throws StoreException {
		// The files are forwarded in the same order as the constructor takes them.
		StoreCore.getDefault().modifyVersion(version, binaryFile, templatesFile, sampleProjectFile, styleProjectFile);
	}

}
