/*
 * Turns a grid back into plain content of its parent cell. The constructor walks the grid and its
 * nested grids, collecting reference ids in first-seen order. It reuses layout components that
 * already exist and creates new elements only for referenced panels and page components. doExecute
 * removes the grid and those reused components, then adds everything to the parent cell, or to a
 * fresh grid there when there is more than one element, recording undo and redo operations. Redo
 * reselects the placed items in the outline, and undo goes up to the parent grid and reselects the
 * restored grid.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutComponentPart;
import com.cyderex.ide.model.ILayoutInteractor;
import com.cyderex.ide.model.ILayoutItem;
import com.cyderex.ide.model.IPageComponent;
import com.cyderex.ide.model.IPanel;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.actions.UpGridAction;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ISelection;

public final class TransformIntoUnitCommand extends AbstractCommand {

	private final GrSysViewPageConfiguration conf;
	private final IGrid grid;
	/**
	 * Reached by going three parent levels up from the grid, starting with its parent cell. Undo
	 * navigation and postUpdate both use it.
	 */
	private final IGrid parentGrid;
	/**
	 * Elements added by doExecute, in reference id order. The list is fixed at construction.
	 */
	private final List<IMFElement> fElementsToPlace;
	/**
	 * Reference ids found inside the grid, without duplicates, and for each id the first existing
	 * layout component carrying it.
	 */
	private final List<String> refNavigationElementIds;
	private final Map<String, ILayoutComponent> layoutElementsAlreadyPlaced;

	public TransformIntoUnitCommand(IGrid grid,
			GrSysViewPageConfiguration conf) {
		super(grid.getRootElement(), false);
		this.conf = conf;
		Preconditions.checkNotNull(conf);
		this.grid = grid;
		Preconditions.checkNotNull(grid);
		this.parentGrid = (IGrid) grid.getParentElement()
						.getParentElement().getParentElement();

		List<String> list = Lists.newArrayList();
		Map<String, ILayoutComponent> map = Maps.newHashMap();
		GridHelper gridHelper = new GridHelper(conf.layoutViewerEditorPart
				.getInputPage());
		findReferencedUnitIds(grid, list, map, gridHelper);
		this.refNavigationElementIds = Collections.unmodifiableList(list);
		this.layoutElementsAlreadyPlaced = Collections.unmodifiableMap(map);
		// elementsToPlace
		ICell container = (ICell) grid.getParentElement();
		List<IMFElement> elementsToPlace = Lists.newArrayList();
		// For each id in order, the id is skipped when getElementById on the container finds
		// nothing. An existing component is reused if there is one; otherwise new elements are
		// built only for panels and page components. Ids of other element kinds add no element but
		// still make canExecute true.
		for (String refId : refNavigationElementIds) {
			IMFElement navigationElement = container.getElementById(refId);
			if (navigationElement == null) {
				continue;
			}
			IMFElement elementToPlace = layoutElementsAlreadyPlaced.get(refId);
			if (elementToPlace != null) {
				elementsToPlace.add(elementToPlace);
				continue;
			}
			if (!(navigationElement instanceof IPanel)
					&& !(navigationElement instanceof IPageComponent)) {
				continue;
			}
			elementsToPlace.addAll(PlaceNewElementCommand.createNewElements(
					navigationElement, container));
		}
		this.fElementsToPlace = Collections.unmodifiableList(elementsToPlace);
	}

	public List<IMFElement> getElementsToPlace(){
		return Collections.unmodifiableList(fElementsToPlace);
	}

	/**
	 * Visits each row and column position of the grid's model and collects from every master cell
	 * found. The duplicate checks in the cell overload keep the results unique even if one master
	 * cell is reached from several positions.
	 */
	private static void findReferencedUnitIds(IGrid grid,
			List<String> refNavigationElementIds, Map<String, ILayoutComponent> layoutElementsAlreadyPlaced,
			GridHelper gridHelper) {
		Grid subGrid = (Grid) (Object) gridHelper.getGridItem(grid);
		for (int r = 0; r < subGrid.rowCount; r++) {
			for (int c = 0; c < subGrid.columnCount; c++) {
				GridCell masterCell = subGrid.getGridMasterCell(r, c);
				if (masterCell != null) {
					findReferencedUnitIds(masterCell.modelCell, 
							refNavigationElementIds, 
							layoutElementsAlreadyPlaced, gridHelper);
				}
			}
		}
	}

	/**
	 * Collects ids from the cell's non-grid items first and only then recurses into its nested
	 * grids, so the cell's own references come before those inside its subgrids. Items that are
	 * neither component parts nor interactors, or that have an empty reference, are ignored.
	 * Example: items ref x, grid G holding ref y, then ref x again give the ids [x, y].
	 */
	private static void findReferencedUnitIds(ICell cell,
			List<String> refNavigationElementIds, Map<String, ILayoutComponent> layoutElementsAlreadyPlaced,
			GridHelper gridHelper) {
		if (cell == null) {
			return;
		}
		List<ILayoutItem> children = cell.getLayoutItemList();
		List<IGrid> grids = Lists.newArrayList();
		for (ILayoutItem child : children) {
			if (child instanceof IGrid) {
				grids.add((IGrid) child);
			} else {
				String refId = null;
				if (child instanceof ILayoutComponentPart) {
					refId = ((ILayoutComponentPart) child).getReferenceValue();
				} else if (child instanceof ILayoutInteractor) {
					refId = ((ILayoutInteractor) child).getReferenceValue();
				} else {
					continue;
				}
				if (Strings.isNullOrEmpty(refId)) {
					continue;
				}
				if (!refNavigationElementIds.contains(refId)) {
					refNavigationElementIds.add(refId);
				}
				// Only layout components are recorded for reuse, and for each id the first one
				// seen is kept.
				if (!layoutElementsAlreadyPlaced.containsKey(refId) && child instanceof ILayoutComponent) {
					layoutElementsAlreadyPlaced.put(refId, (ILayoutComponent) child);
				}
			}
		}
		// nested grids are searched recursively
		for (IMFElement child : grids) {
			findReferencedUnitIds((IGrid) child, refNavigationElementIds, layoutElementsAlreadyPlaced, gridHelper);
		}
	}
	
	/**
	 * The error is logged instead of thrown, so a selection failure does not break redo.
	 */
	protected void handleRedone() {
		try {// reselect layout part outline
			SpecialPagePartsHelper.selectGridOutline(fElementsToPlace, conf.layoutViewerEditorPart);
		} catch (Throwable exception) {
			Logs.logError(exception,
					exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
	}
	
	/**
	 * The error is logged instead of thrown, so a failed navigation or selection does not break
	 * undo.
	 */
	protected void handleUndone() {
		try {// reselect parent grid
			UpGridAction
					.perform(parentGrid, conf.getGraphEditor().getMultiEditor());
			MFScrollingGraphicalViewer gridGraphicalViewer = conf
					.getGridGraphicalViewer();
			ISelection newSelection = SelectionHelper.createNewSelection(grid,
					gridGraphicalViewer);
			gridGraphicalViewer.setSelection(newSelection);
		} catch (Throwable exception) {
			Logs.logError(exception,
					exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
	}
	
	@Override
	public boolean canExecute() {
		// Executable only when the grid references at least one id, even if no element to place
		// resulted.
		return !refNavigationElementIds.isEmpty();
	}	
	
	protected void doExecute(List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations, IMFRootElement rootElement,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// Read before the grid is removed, so the replacement goes exactly where the grid was.
		IMFElement nextTargetSiblingElement = grid.getNextSiblingElement();
		ICell container = (ICell) grid.getParentElement();

		// Reused components still sit inside the grid. Removing them first detaches them, so they
		// can be added again and the check below holds.
		for (IMFElement elementToPlace : fElementsToPlace) {
			if (elementToPlace != null && elementToPlace.getParentElement() != null) {
				Operations.removeNode(elementToPlace, undoOperations, redoOperations, rootElement);
			}
		}

		Operations.removeNode(grid, undoOperations, redoOperations, rootElement);
		ICell targetContainer;
		// Several elements go into a new grid placed in the same cell. Spans are read before
		// cleanupCell and written back after it. The new grid takes the old grid's position, and
		// its core cell receives the elements appended at the end, hence the null sibling.
		if (fElementsToPlace.size() > 1) {
			int rowspan =  GridCell.getSpan(container, true);
			int colspan =  GridCell.getSpan(container, false);
			GridSystemFixerHelper.cleanupCell(container, undoOperations, redoOperations, rootElement);
			GridSystemFixerHelper.changeSpanValues(container, rowspan, colspan, undoOperations, redoOperations, rootElement);

			IGrid newGrid = GridSystemFixerHelper.createDefaultGrid(1, false, GridType.CELL);
			Operations.addNode(newGrid, container, nextTargetSiblingElement, false, undoOperations, redoOperations, rootElement);
			targetContainer = GridType.getCoreCell(newGrid);
			nextTargetSiblingElement = null;
		} else {
			targetContainer = container;
		}

		for (IMFElement elementToPlace : fElementsToPlace) {
			// Newly created elements have no parent and reused ones were detached above, so this
			// holds for every element to place.
			Preconditions.checkState(elementToPlace.getParentElement() == null);
			Operations.addNode(elementToPlace, targetContainer, nextTargetSiblingElement, false, undoOperations, redoOperations, rootElement);
		}

		// Runs after all nodes are in place, on the parent grid, with the recorded operations.
		Operations.postUpdate(parentGrid, undoOperations, redoOperations, rootElement, false, getClass(), debugInfo);
	}

}
