/*
 * Progress operation that sends an item's changes, along with its image, screenshots and thumbnail
 * files, to the store core. It has no result.
 */
package com.cyderex.ide.store.ui.operations;

import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.StoreException;
import com.cyderex.ide.store.core.model.IItem;

import java.io.File;

final class ModifyItemOperation extends AbstractVoidStoreOperation {

	private final IItem item;
	private final File imageFile;
	private final File screenshotsFile;
	private final File thumbnailFile;

	/**
	 * Unlike item creation, none of the files is annotated as nullable here; all four are passed
	 * on unchanged.
	 */
	public ModifyItemOperation(IItem item, File imageFile, File screenshotsFile, File thumbnailFile) {
		this.item = item;
		this.imageFile = imageFile;
		this.screenshotsFile = screenshotsFile;
		this.thumbnailFile = thumbnailFile;
	}

	@Override
	protected void doRun() throws StoreException {
		StoreCore.getDefault().modifyItem(item, imageFile, screenshotsFile, thumbnailFile);
	}

}
