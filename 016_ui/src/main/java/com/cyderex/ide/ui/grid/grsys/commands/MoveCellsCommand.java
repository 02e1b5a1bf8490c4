/*
 * Undoable command that moves the layout items and attributes of grid cells by a per-cell offset.
 * The constructor resolves each cell's target through the offset provider into an Info snapshot,
 * and rejects the whole batch if any source or target repeats. doExecute records the selection
 * before the move, runs move, posts the update and records the selection after it. move works in
 * three passes: it empties all sources, normalizes spans, and then fills the targets. Because of
 * this order, a cell that is both a source and a target in one batch, such as in a swap, loses no
 * content.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutItem;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.eclipse.draw2d.geometry.Point;

public final class MoveCellsCommand extends AbstractCommand {
	
	/**
	 * Per-cell snapshot taken at construction: the source cell, its target cell, its layout items,
	 * and its non-empty attributes.
	 */
	private static final class Info {
		
		private final ICell sourceCell;
		private final ICell targetCell;
		private final Map<String, String> attributesMap;
		private final List<ILayoutItem> elements;
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Info(GridCell gridCell, Point moveStepsDelta) {
			super();
			Preconditions.checkNotNull(gridCell);
			Preconditions.checkNotNull(moveStepsDelta);
			sourceCell = gridCell.modelCell;
			Preconditions.checkNotNull(sourceCell);
			// x shifts columns and y shifts rows; a cell at row 2, column 1 with delta (1, -1)
			// targets row 1, column 2.
			int newColumnIndex = gridCell.columnIndex + moveStepsDelta.x;
			int newRowIndex = gridCell.rowIndex + moveStepsDelta.y;
			targetCell = gridCell.parentGrid.getModel(newRowIndex, newColumnIndex);
			Preconditions.checkNotNull(sourceCell);
			Preconditions.checkNotNull(targetCell);
			elements = Collections.unmodifiableList(
					(List)sourceCell.getLayoutItemList());
			Map<String, String> map = Maps.newHashMap();
			// Empty attribute values are left out, so they are neither cleared on the source nor
			// written to the target.
			for(Object obj : Lists.newArrayList(((MFElement)sourceCell).getDOMElement().attributes())) {
				if(obj instanceof Attribute) {
					Attribute attribute = (Attribute)obj;
					String value = attribute.getValue();
					if(!Strings.isNullOrEmpty(value)) {
						map.put(attribute.getQualifiedName(), value);
					}
				}
			}
			attributesMap = Collections.unmodifiableMap(map);
		}
	}
	
	private final int elementsSize;
	private final Set<Info> cellsInfoToMove;
	private final Grid parentGrid;
	private Collection<IMFElement> fElementsToSelect;
	private Collection<IMFElement> fOldElementsToSelect;
	
	public MoveCellsCommand(
			Collection<ICell> cellsToMove,
			Function<GridCell, Point> moveStepsDeltaProvider,
			Grid parentGrid) {
		super(parentGrid.gridHelper.genericPageLike.getRootElement(), false);
		Preconditions.checkNotNull(parentGrid);
		Preconditions.checkNotNull(moveStepsDeltaProvider);
		Preconditions.checkNotNull(cellsToMove);
		this.parentGrid = parentGrid;
		// Stays false when every offset is (0, 0), which leaves the command not executable.
		boolean moving = false;
		Set<Info> set = Sets.newHashSet();
		Set<ICell> sourceCells = Sets.newHashSet();
		Set<ICell> targetCells = Sets.newHashSet();
		for(ICell cell : cellsToMove) {
			GridCell gridCell = (GridCell)parentGrid.gridHelper.getGridItem(cell);
			Point moveStepsDelta = moveStepsDeltaProvider.apply(gridCell);
			Info info = new Info(gridCell, moveStepsDelta);
			if(moveStepsDelta.x != 0 || moveStepsDelta.y != 0) {
				moving = true;
			}
			//Note that will be ignored, if any one of the move cells command is not valid...
			set.add(info);
			//If you want move two cell on the same target cell se get an empty Info set and the command is not
			//executable...
			if(sourceCells.contains(info.sourceCell)
					|| targetCells.contains(info.targetCell)) {
				set.clear();
				break;
			} else {
				sourceCells.add(info.sourceCell);
				targetCells.add(info.targetCell);
			}
		}
		cellsInfoToMove = Collections.unmodifiableSet(set);
		// Counts the requested cells, not the items they hold; it is zero when nothing moves or
		// when a conflict cleared the set.
		elementsSize = moving && !set.isEmpty() ? cellsToMove.size() : 0;
		if (elementsSize > 0) {
			// Gives for example "Move 1 element" or "Move 3 elements".
			setLabel("Move " + elementsSize + " element" + (elementsSize != 1 ? "s" : ""));
		}
	}
	
	@Override
	public boolean canExecute() {
		if(elementsSize > 0) {
			return true;
		}
		return false;
	}
	
	protected void doExecute(List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IMFRootElement rootElement, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// Throws IllegalStateException when called on a command that cannot execute.
		Preconditions.checkState(canExecute());
		Set<IMFElement> oldElementsToSelect = Sets.newHashSet();
		for(Info info : cellsInfoToMove) {
			// Cells whose parent grid type is CELL contribute nothing to the selection.
			if(GridType.CELL == GridType.getParentGridType(info.sourceCell)) {
				continue;
			}
			// A cell whose only child is a grid is selected as a whole; otherwise its items are
			// selected. This runs before move, while the source cells still hold their content.
			IMFElement onlyChild = GridType.getOnlyChild(info.sourceCell);
			if(onlyChild instanceof IGrid) {
				oldElementsToSelect.add(info.sourceCell);
			} else {
				oldElementsToSelect.addAll(info.elements);
			}
		}
		fOldElementsToSelect = Collections.unmodifiableSet(oldElementsToSelect);
		move(undoOperations, redoOperations, rootElement);
		// Posted after all move operations have been queued, for the parent grid's model.
		Operations.postUpdate(parentGrid.modelGrid, undoOperations, redoOperations, rootElement, false, getClass(), debugInfo);
		Set<IMFElement> elementsToSelect = Sets.newHashSet();
		for(Info info : cellsInfoToMove) {
			// After the move, the targets hold the items, so the same rule is applied to them.
			if(GridType.CELL == GridType.getParentGridType(info.targetCell)) {
				continue;
			}
			IMFElement onlyChild = GridType.getOnlyChild(info.targetCell);
			if(onlyChild instanceof IGrid) {
				elementsToSelect.add(info.targetCell);
			} else {
				elementsToSelect.addAll(info.elements);
			}
		}
		fElementsToSelect = Collections.unmodifiableSet(elementsToSelect);
	}
	
	void move(List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IMFRootElement rootElement) {
		// All sources are emptied before any target is filled.
		for(Info info : cellsInfoToMove) {
			for(IMFElement child : info.elements) {
				Operations.removeNode(child, undoOperations, redoOperations, rootElement);
			}
			for(Map.Entry<String, String> attribute : info.attributesMap.entrySet()) {
				// A null value clears the attribute on the source.
				GridSystemFixerHelper.changeAttributeValue(info.sourceCell, attribute.getKey(), null, undoOperations, redoOperations, rootElement);
			}
		}
		for(Info info : cellsInfoToMove) {
			// Both ends are reset to 1x1 so spans copied from the source do not clash with the new
			// layout.
			GridSystemFixerHelper.changeSpanValues(info.sourceCell, 1, 1, undoOperations, redoOperations, rootElement);
			GridSystemFixerHelper.changeSpanValues(info.targetCell, 1, 1, undoOperations, redoOperations, rootElement);
		}
		// Run between clearing and filling, so cells emptied by the move lose their spans.
		removeAllInvalidSpans(parentGrid, undoOperations, redoOperations, rootElement);
		for(Info info : cellsInfoToMove) {
			for(IMFElement child : info.elements) {
				Operations.addNode(child, info.targetCell, null, false, undoOperations, redoOperations, rootElement);
			}
			for(Map.Entry<String, String> attribute : info.attributesMap.entrySet()) {
				GridSystemFixerHelper.changeAttributeValue(info.targetCell, attribute.getKey(), attribute.getValue(), undoOperations, redoOperations, rootElement);
			}
		}
	}
	
	/**
	 * Resets to 1x1 every cell of the grid that spans more than one row or column but has an empty
	 * model cell.
	 */
	private static void removeAllInvalidSpans(
			Grid grid,
			List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations,
			IMFRootElement rootElement) {
		for(int r = 0; r < grid.rowCount; r++) {
			for(int c = 0; c < grid.columnCount; c++) {
				GridCell gridCell = grid.get(r, c);
				if(gridCell != null && (gridCell.rowSpan > 1 || gridCell.columnSpan > 1)) {
					if(gridCell.modelCell.isEmpty()) {
						GridSystemFixerHelper.changeSpanValues(gridCell.modelCell, 1, 1, undoOperations, redoOperations, rootElement);
					}
				}
			}
		}
	}
	
	protected Object getNewSelectedElement() {
		// Null until doExecute has run.
		return fElementsToSelect;
	}
	
	protected Object getOldSelectedElement() {
		return fOldElementsToSelect;
	}
	
	
	@Override
	public String toString() {
		// For example "MoveCellsCommand[Move 2 elements.2 elems]".
		return getClass().getSimpleName() + "[" + getLabel() + "." + elementsSize + " elems]";
	}
}
