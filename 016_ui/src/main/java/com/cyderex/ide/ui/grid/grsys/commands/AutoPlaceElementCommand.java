/*
 * Command that automatically places a navigation element on the grid of its top-level panel.
 * AutoPlacer computes the target location and a new layout item and records its own operations.
 * The command then adds that item to the location right away, recording a matching delete for undo
 * and the add for redo.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.grid.AutoPlacer;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IMasterContainer;

import java.util.List;

public final class AutoPlaceElementCommand extends AbstractCommand {
	private final IMFElement navigationElement;
	private final IGenericPanelLike page;
	private IMFElement newLayoutElement;

	public AutoPlaceElementCommand(IMFElement navigationElement) {
		super(navigationElement.getRootElement(), false);
		this.navigationElement = navigationElement;

		this.page = WebModelHelper
				.getTopLevelGenericPanelLike(navigationElement);
	}

	/**
	 * Refuses when no top-level panel was found or when that panel is a master container.
	 */
	@Override
	public boolean canExecute() {
		if (this.page == null) {
			return false;
		}

		if (page instanceof IMasterContainer) {
			return false;
		}

		return true;
	}

	protected void doExecute(List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations, IMFRootElement rootElement,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		AutoPlacer.LayoutPlacement placement = AutoPlacer.placeOnGrid(navigationElement,
				this.page, undoOperations, redoOperations, rootElement);

		IMFElement location = placement.getLocation();
		this.newLayoutElement = placement.getLayoutItem();
		// The delete is inserted at the head of the undo list, ahead of whatever AutoPlacer
		// recorded.
		undoOperations.add(0, new DeleteMFOperation(newLayoutElement,
				rootElement));
		// The layout item must still be detached; an item that already has a parent fails with
		// IllegalStateException.
		Preconditions.checkState(newLayoutElement.getParentElement() == null,
				"Element already added");

		AddChildMFOperation redoOp = new AddChildMFOperation(newLayoutElement,
				location, null, rootElement);
		// The add is executed now, not only recorded, so the model changes during doExecute.
		redoOp.execute();
		redoOperations.add(redoOp);
	}

	/**
	 * Returns null until doExecute has run.
	 */
	public IMFElement getNewLayoutElement() {
		return newLayoutElement;
	}
}
