/*
 * Adds an alternative under the selected panel-like element, with a default page inside it that
 * holds an empty view-components child. If the autoplacement preference is on, it may also place
 * that page on a layout grid. The model updater is then told about the new elements, and the
 * operations it returns are kept. execute stores every element it creates in fields, and undo and
 * redo reuse those same instances, so execute must run first. Undo takes the steps back in
 * reverse: updater operations, page, layout item, grid operations, then the alternative.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.grid.AutoPlacer;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.geometry.Point;

public final class AddAlternativeCommand extends SelectionCommand {

	private IAlternative newAlt;

	private IGenericPanelLike page;

	private IPage newPage;

	private IMFElement layoutLocation;

	private IMFElement newLayoutPage;

	private RedoUndoOperations postOperations;

	/**
	 * AutoPlacer.placeOnGrid fills both lists during execute; undo replays the first and redo
	 * replays the second.
	 */
	private final List<IMFOperation> undoAutoPlaceOperations = Lists
			.newArrayList();

	private final List<IMFOperation> redoAutoPlaceOperations = Lists
			.newArrayList();

	public AddAlternativeCommand(String modelId) {
		super(modelId);
	}


	@Override
	public final boolean canExecute() {
		// Exactly one element must be selected, and it must be panel-like.
		if (getSelection() == null || getSelection().size() != 1) {
			return false;
		}
		return getSingleSelectedModel() instanceof IGenericPanelLike;
	}

	@Override
	public final void execute() {
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();

		// The parent can be any IGenericPanelLike, not only a page; undo selects it again.
		this.page = (IGenericPanelLike) getSingleSelectedModel();
		setRootElement(page);

		// create new alternative
		newAlt = createElement(IAlternative.class, getModelId());
		// A drop location is converted relative to the panel and stored back; the following
		// setLocation copies the command's location into gr:x and gr:y of the new alternative.
		Point location = getLocation();
		if (location != null) {
			WebMLElementCommandHelper.updateLocation(location, newAlt,
					page);
			setLocation(location);
		}
		setLocation(newAlt, "gr:x", "gr:y");

		// The id is the first free one under the panel's id, and the same FirstFreeId also gives
		// the default name.
		IMFIdProvider.FirstFreeId firstFreeId = page.getRootElement()
				.getIdProvider()
				.getFirstFreeId(page.valueOf("@id"), IAlternative.class, null, true);
		setAttribute(newAlt, "id", firstFreeId.idValue);
		WebMLElementHelper.setDefaultName(newAlt, firstFreeId);
		addChild(newAlt, page, null);

		// create new page
		newPage = createElement(IPage.class, getModelId());
		// The new page starts at the origin inside its alternative.
		setAttribute(newPage, "gr:x", String.valueOf(0));
		setAttribute(newPage, "gr:y", String.valueOf(0));

		firstFreeId = newAlt.getRootElement().getIdProvider()
				.getFirstFreeId(newAlt.valueOf("@id"), IPage.class, null, true);
		setAttribute(newPage, "id", firstFreeId.idValue);

		// The alternative's default attribute points at the new page, so the page id must be
		// allocated before this line.
		setAttribute(newAlt, "default", firstFreeId.idValue);
		WebMLElementHelper.setDefaultName(newPage, firstFreeId);
		addChild(newPage, newAlt, null);
		addChild(createElement(IViewComponents.class, getModelId()), newPage,
				null);

		// Grid placement only happens when this boolean UI preference is enabled.
		if (WRUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("MODELING_LAYOUT_UNIT_AUTOPLACEMENT")) {
			IFile modelFile = MFPlugin.getDefault().getFile(getRootElement());
			if (modelFile != null && modelFile.isAccessible()
					&& ProjectNatures.hasNature(modelFile.getProject(),
							"com.cyderex.ide.WebNature")) {
				Logs.logWarning("TODO...");
			} else {
				// The placer records its own grid changes into the undo and redo lists and returns
				// the layout item with its target parent.
				AutoPlacer.LayoutPlacement placement = AutoPlacer.placeOnGrid(newPage,
						newAlt, undoAutoPlaceOperations,
						redoAutoPlaceOperations, newAlt.getRootElement());
				layoutLocation = placement.getLocation();
				newLayoutPage = placement.getLayoutItem();

				// If either the location or the item is missing, both are treated as absent;
				// newLayoutPage becomes null, so the updater, undo and redo all skip it.
				if (layoutLocation == null || newLayoutPage == null) {
					newLayoutPage = null;
				} else {
					addChild(newLayoutPage, layoutLocation, null);
				}
			}
		}

		// The updater is told about each added element; the operations it returns are stored so
		// undo and redo can replay them.
		MFUpdater updater = newAlt.getRootElement().getModelUpdater();
		updater.added(newAlt, getClass(), debugInfo);
		updater.added(newPage, getClass(), debugInfo);
		if (newLayoutPage != null) {
			updater.added(newLayoutPage, getClass(), debugInfo);
		}
		postOperations = updater.update(false);

		endOperationSession();

		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newAlt));

		directEdit(newAlt);
	}

	@Override
	public final void undo() {
		// The updater's follow-up changes are undone first, while the elements they refer to still
		// exist.
		if (postOperations != null) {
			executeOperations(postOperations.getUndoOperations());
		}

		// The page and the layout item are removed before the grid operations are undone, and the
		// alternative is deleted last because it is the page's parent.
		delete(newPage);
		if (newLayoutPage != null) {
			delete(newLayoutPage);
		}
		executeOperations(undoAutoPlaceOperations);

		delete(newAlt);
		endOperationSession();

		select(page);
	}

	@Override
	public final void redo() {
		// Redo rebuilds in creation order: the alternative before its child page, the grid
		// operations before the layout item is re-added, and the updater's redo operations last.
		addChild(newAlt, page, null);
		addChild(newPage, newAlt, null);

		executeOperations(redoAutoPlaceOperations);
		if (newLayoutPage != null) {
			addChild(newLayoutPage, layoutLocation, null);
		}

		if (postOperations != null) {
			executeOperations(postOperations.getRedoOperations());
		}

		endOperationSession();

		select(newAlt);
	}

}
