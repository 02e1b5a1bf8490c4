/*
 * Progress operation that creates a version under its parent item. It passes along the optional
 * binary, templates, sample project and style project files, and exposes the id the store returns
 * through get.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IVersion;

import java.io.File;

import javax.annotation.Nullable;

final class CreateVersionOperation extends AbstractStoreOperation<Integer> {

	private final IVersion version;
	private final IItem parentItem;
	private final File binaryFile;
	private final File templatesFile;
	private final File sampleProjectFile;
	private final File styleProjectFile;

	/**
	 * Holds 0 until a run succeeds. Get boxes it into an Integer, so get never returns null.
	 */
	private int id;

	/**
	 * Each of the four files may be null; the version and the parent item are not marked nullable.
	 */
	public CreateVersionOperation(IVersion version, IItem parentItem, @Nullable File binaryFile, @Nullable File templatesFile, @Nullable File sampleProjectFile,
			@Nullable File styleProjectFile) {
		this.version = version;
		this.parentItem = parentItem;
		this.binaryFile = binaryFile;
		this.templatesFile = templatesFile;
		this.sampleProjectFile = sampleProjectFile;
		this.styleProjectFile = styleProjectFile;
	}

	@Override
	protected void doRun() throws StoreException {
		id = StoreCore.getDefault().createVersion(version, parentItem, binaryFile, templatesFile, sampleProjectFile, styleProjectFile);

	}

	@Override
	public Integer get() {
		return id;
	}

}
