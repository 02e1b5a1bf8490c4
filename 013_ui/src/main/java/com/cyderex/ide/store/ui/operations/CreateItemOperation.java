/*
 * Progress operation that creates an item in the store together with its image, screenshots and
 * thumbnail files. The id the store returns is available from get.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IItem;

import java.io.File;

import javax.annotation.Nullable;

final class CreateItemOperation extends AbstractStoreOperation<Integer> {

	private final IItem item;
	private final File imageFile;
	private final File screenshotsFile;
	private final File thumbnailFile;

	/**
	 * Stays 0 until a run succeeds, so get returns 0 if called before run or after a failed first
	 * run.
	 */
	private int id;

	/**
	 * Image and screenshots may be null; the thumbnail is not marked nullable.
	 */
	public CreateItemOperation(IItem item, @Nullable File imageFile, @Nullable File screenshotsFile, File thumbnailFile) {
		this.item = item;
		this.imageFile = imageFile;
		this.screenshotsFile = screenshotsFile;
		this.thumbnailFile = thumbnailFile;
	}

	@Override
	protected void doRun() throws StoreException {
		id = StoreCore.getDefault().createItem(item, imageFile, screenshotsFile, thumbnailFile);
	}

	@Override
	public Integer get() {
		return id;
	}

}
