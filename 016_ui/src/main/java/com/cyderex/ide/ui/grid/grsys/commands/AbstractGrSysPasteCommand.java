/*
 * Base class for commands that paste clipboard elements into a target grid. The constructor
 * records the viewer's current grid and selection, resolves the target grid, and copies each
 * clipboard element together with its parent cell bounds. canExecute depends on a cached
 * precompute result that subclasses supply. doExecute runs the subclass paste, then removes any
 * given elements, then post-updates every grid that was touched. Elements built through
 * createElement are remembered, so redo can select them, while undo restores the grid and
 * selection captured at construction.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.actions.UpGridAction;
import com.cyderex.ide.ui.grid.grsys.actions.ParentCellBoundsCollection;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.dom4j.Element;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;

public abstract class AbstractGrSysPasteCommand extends AbstractCommand {

	public static final boolean ENABLED = "" == "";

	/**
	 * Shared status that precompute returns when the subclass check yields null.
	 */
	protected static final Status OK_STATUS = new Status(IStatus.OK,
			"com.cyderex.ide.ui", "Ok");

	protected final GrSysViewPageConfiguration conf;

	/**
	 * Grid root model and selected element captured at construction; handleUndone returns the
	 * viewer to them.
	 */
	protected final IMFElement currentGridRootModel;
	protected final IMFElement currentSelectedElement;

	protected final ParentCellBoundsCollection parentCellBoundsCollection;

	protected final IGrid targetGrid;
	protected final Grid myTargetGrid;
	protected final GridType targetGridType;

	protected final int fStartingRowIndex;
	protected final int fStartingColumnIndex;

	/**
	 * Fresh copies of the clipboard elements, each keyed to the parent cell bounds it was copied
	 * with; filled once in the constructor and never empty.
	 */
	protected final Map<Element, GridSystem.ParentCellBounds> clones;

	/**
	 * Filled by createElement during pasting; handleRedone selects these if there are any.
	 */
	private final Collection<IMFElement> createdElements = Sets.newHashSet();

	/**
	 * Lazily computed by precompute and then kept for the life of the command.
	 */
	private IStatus precomputeStatus;

	/**
	 * May be null or empty, in which case nothing is removed after pasting.
	 */
	private final Collection<IMFElement> elementsToRemove;

	protected AbstractGrSysPasteCommand(GrSysViewPageConfiguration conf,
			IGrid targetGrid,
			ParentCellBoundsCollection parentCellBoundsCollection,
			int startingRowIndex, int startingColumnIndex,
			Collection<IMFElement> elementsToRemove) {
		super(targetGrid.getRootElement(), false);

		this.conf = conf;
		Preconditions.checkNotNull(conf);
		this.elementsToRemove = elementsToRemove;

		this.currentGridRootModel = conf.getCurrentGridRootModel();

		this.currentSelectedElement = SelectionHelper.getModelElement(
				conf.getGridGraphicalViewer().getSelection(), true);

		GridHelper gridHelper = conf.layoutViewerEditorPart.getGridHelper();
		Preconditions.checkNotNull(gridHelper);

		this.targetGrid = targetGrid;
		this.targetGridType = GridType.getType(targetGrid);
		Preconditions.checkNotNull(targetGridType);
		this.myTargetGrid = (Grid) gridHelper.getGridItem(targetGrid);
		Preconditions.checkNotNull(myTargetGrid);

		this.fStartingRowIndex = startingRowIndex;
		this.fStartingColumnIndex = startingColumnIndex;

		// Starting indexes must be non-negative only for a plain GRID target; other grid types
		// accept any values, for example -1.
		if (GridType.GRID == this.targetGridType) {
			Preconditions.checkState(this.fStartingRowIndex >= 0);
			Preconditions.checkState(this.fStartingColumnIndex >= 0);
		}

		this.parentCellBoundsCollection = parentCellBoundsCollection;
		Preconditions.checkNotNull(this.parentCellBoundsCollection);

		Map<Element, GridSystem.ParentCellBounds> clonesTemp = Maps
				.newHashMap();
		// Each clipboard entry must come with bounds; a null value aborts construction with a
		// RuntimeException that includes the element's XML.
		for (Map.Entry<ClipboardElement, GridSystem.ParentCellBounds> entry : this.parentCellBoundsCollection.map
				.entrySet()) {
			ClipboardElement srcElem = entry.getKey();
			GridSystem.ParentCellBounds parentCellBounds = entry.getValue();
			if (parentCellBounds == null) {
				throw new RuntimeException(
						GridSystem.ParentCellBounds.class.getSimpleName()
								+ " not found for " + srcElem.copy.asXML());
			}
			Element copy = srcElem.copy;
			clonesTemp
					.put(MFElementHelper.createCopy(copy, "webml"), parentCellBounds);
		}
		// An empty bounds collection fails here with IllegalStateException, so every command has
		// at least one clone to paste.
		Preconditions.checkState(!clonesTemp.isEmpty());
		clones = clonesTemp;
	}

	@Nonnull
	public final IStatus precompute() {
		if (precomputeStatus == null) {
			precomputeStatus = doPrecompute();
		}

		if (precomputeStatus == null) {
			precomputeStatus = OK_STATUS;
		}

		return precomputeStatus;
	}

	abstract IStatus doPrecompute();

	/**
	 * Runs UpGridAction on the target grid, then selects the elements created during the paste.
	 * Any Throwable is logged and swallowed, so the model change is not rolled back.
	 */
	protected final void handleRedone() {
		try {
			UpGridAction.perform(targetGrid, conf.getGraphEditor()
					.getMultiEditor());

			if (!createdElements.isEmpty()) {
				MFScrollingGraphicalViewer gridGraphicalViewer = conf
						.getGridGraphicalViewer();
				ISelection newSelection = SelectionHelper.createNewSelection(
						createdElements, gridGraphicalViewer);
				gridGraphicalViewer.setSelection(newSelection);
			}
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Runs UpGridAction on the grid root model captured at construction and reselects the element
	 * that was selected then. Failures are logged, not rethrown.
	 */
	protected final void handleUndone() {
		try {
			UpGridAction.perform(currentGridRootModel, conf.getGraphEditor()
					.getMultiEditor());

			if (currentSelectedElement != null) {
				MFScrollingGraphicalViewer gridGraphicalViewer = conf
						.getGridGraphicalViewer();
				ISelection newSelection = SelectionHelper.createNewSelection(
						currentSelectedElement, gridGraphicalViewer);
				gridGraphicalViewer.setSelection(newSelection);
			}
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	public final boolean canExecute() {
		return precompute().isOK();
	}

	/**
	 * The set removes duplicate grids. For example, if the target grid and both removed elements
	 * share one grid, postUpdate runs once for that grid. Grids that resolve to null are skipped.
	 */
	protected final void doExecute(List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations, IMFRootElement rootElement,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {

		Collection<IGrid> parentGrids = Sets.newHashSet();
		parentGrids.add(targetGrid);

		// The paste is recorded before the removals, so its operations come first in both lists.
		doPaste(undoOperations, redoOperations, rootElement);

		if (elementsToRemove != null && !elementsToRemove.isEmpty()) {
			for (IMFElement elementToRemove : elementsToRemove) {
				IGrid grid = GridHelper.getParentGrid(elementToRemove);
				parentGrids.add(grid);

				Operations.removeNode(elementToRemove, undoOperations,
						redoOperations, rootElement);
			}
		}

		for (IGrid grid : parentGrids) {
			if (grid == null) {
				continue;
			}

			Operations.postUpdate(grid, undoOperations, redoOperations,
					rootElement, false, this.getClass(), debugInfo);
		}
	}

	abstract void doPaste(List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations, IMFRootElement rootElement);

	/**
	 * Only non-null results are recorded for later selection; a null result is returned to the
	 * caller unchanged.
	 */
	protected final IMFElement createElement(Element clone) {
		IMFElement createdElement = MFElementHelper.createElement(clone, "webml");
		if (createdElement != null) {
			createdElements.add(createdElement);
		}
		return createdElement;
	}
}
