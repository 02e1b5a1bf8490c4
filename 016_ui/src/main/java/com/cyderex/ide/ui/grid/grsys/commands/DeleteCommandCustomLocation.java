/*
 * Delete command for a single custom location that adjusts the selection once the delete has
 * executed. If a location to select was given, it jumps to that location through the container the
 * removed one belonged to. Otherwise it selects that container's grid outline. Undo and redo leave
 * the selection unchanged.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;

import java.util.Collections;

import org.eclipse.ui.PartInitException;

public final class DeleteCommandCustomLocation extends DeleteCommand {

	private final LayoutViewerEditorPart fLayoutViewerEditorPart;
	private final IGenericPanelLike customLocationToRemovePage;
	private final ICustomLocation customLocationToSelect;

	public DeleteCommandCustomLocation(
			ICustomLocation customLocationToRemove,
			ICustomLocation customLocationToSelect,
			LayoutViewerEditorPart layoutViewerEditorPart) {
		super(Collections.singleton(customLocationToRemove));
		this.fLayoutViewerEditorPart = layoutViewerEditorPart;
		Preconditions.checkNotNull(this.fLayoutViewerEditorPart);
		Preconditions.checkNotNull(customLocationToRemove);
		this.customLocationToSelect = customLocationToSelect;
		// The parent container is read in the constructor, before the delete runs, and must be
		// non-null.
		this.customLocationToRemovePage = customLocationToRemove
				.getParentCustomLocationContainer();
		Preconditions.checkNotNull(this.customLocationToRemovePage);
	}

	/**
	 * A PartInitException from the jump is logged, and the delete stays in effect.
	 */
	protected void handleExecuteDone() {
		if (customLocationToSelect != null) {
			try {
				SpecialPagePartsHelper.jumpToCustomLocationOfMasterContainer(
						customLocationToRemovePage,
						customLocationToSelect,
						fLayoutViewerEditorPart.getWebProjectEditor());
			} catch (PartInitException exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin
						.getDefault().getBundle());
			}
		} else {
			SpecialPagePartsHelper.selectGridOutline(customLocationToRemovePage,
					fLayoutViewerEditorPart);
		}
	}

	/**
	 * Undo and redo leave the selection as it is.
	 */
	protected void handleUndoDone() {
		// Nothing to do here
	}

	protected void handleRedoDone() {
		// Nothing to do here
	}
}
