/*
 * Wraps a rectangular region of a parent grid in a new multi-column grid placed in the region's
 * top-left cell, keeping each merged cell's relative position. createNewGrid first builds the
 * detached grid. For each merged cell it maps a target cell, copies the non-span attributes there,
 * and lists the cell's children and copied attribute names. doExecute then strips those children
 * and attributes from the source cells, resets the split cells, widens the container, attaches the
 * grid and adds each child to its mapped cell. newCreatedGrid is set only when a grid was created,
 * and handleRedone navigates into it.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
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
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.actions.UpGridAction;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;

public final class SurroundGrid2GridCommand extends GrSysSurroudingCommand
{
	private final Collection<IMFElement> elementsToSurround;
	private final List<ICell> cellsToMerge;
	private final List<ICell> cellsToSplit;
	private final Grid parentGrid;
	private IGrid newCreatedGrid;
	private final int rowIndex, columnIndex, rowspan, colspan;
	/**
	 * Passed straight to createDefaultGrid for the new grid. It is independent of
	 * parentGrid.columnCount, which drives the column scaling in createNewGrid.
	 */
	private final int columnCount;

	public SurroundGrid2GridCommand(GrSysViewPageConfiguration conf,
			Collection<IMFElement> elementsToSurround, Grid parentGrid,
			List<ICell> cellsToMerge, List<ICell> cellsToSplit, int rowIndex,
			int columnIndex, int rowspan, int colspan, GridType targetGridType,
			int columnCount)
	{
		super(conf, parentGrid.modelGrid.getRootElement());
		Preconditions.checkArgument(GridType.GRID == targetGridType);
		this.elementsToSurround = elementsToSurround;
		Preconditions.checkNotNull(elementsToSurround);
		// An empty selection fails with IllegalStateException; the other bad arguments fail with
		// IllegalArgumentException.
		Preconditions.checkState(!elementsToSurround.isEmpty());
		this.columnCount = columnCount;
		this.rowIndex = rowIndex;
		this.columnIndex = columnIndex;
		this.rowspan = rowspan;
		this.colspan = colspan;
		this.parentGrid = parentGrid;
		this.cellsToMerge = cellsToMerge;
		Preconditions.checkNotNull(cellsToMerge);
		Preconditions.checkArgument(!cellsToMerge.isEmpty());
		this.cellsToSplit = cellsToSplit;
		Preconditions.checkNotNull(cellsToSplit);
		Preconditions.checkArgument(rowspan > 0);
		Preconditions.checkArgument(colspan > 0);
	}

	@Override
	protected void handleRedone()
	{
		try
		{
			// Navigation failures are logged, not thrown.
			UpGridAction.perform(newCreatedGrid,
					conf.getGraphEditor().getMultiEditor());
		}
		catch (Throwable exception)
		{
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	protected void handleUndone()
	{
		try
		{
			// Undo returns the editor to the parent grid and reselects the surrounded elements in
			// the outline.
			UpGridAction.perform(parentGrid.modelGrid,
					conf.getGraphEditor().getMultiEditor());
			SpecialPagePartsHelper.selectGridOutline(elementsToSurround,
					conf.layoutViewerEditorPart);
		}
		catch (Throwable exception)
		{
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	public boolean canExecute()
	{
		// Arguments are validated in the constructor, so execution is never refused here.
		return true;
	}

	@Override
	protected void doExecute(List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations, IMFRootElement rootElement,
			MFUpdater.MFUpdaterDebugInfo debugInfo)
	{
		ICell container = parentGrid.getModel(rowIndex, columnIndex);
		// createNewGrid reads each merged cell's attributes and children before the loop below
		// removes them, so NewGrid holds the snapshot that gets re-added.
		NewGrid newGrid = this.createNewGrid();

		// remove the children of the cells to merge (which will be put in the
		// newly created grid)
		for (ICell cell : cellsToMerge)
		{
			// Children are removed from their source cell here, and added to their target only
			// after the grid is attached below.
			for (IMFElement elementToMove : newGrid.contentsToMove.get(cell))
			{
				Operations.removeNode(elementToMove, undoOperations,
						redoOperations, rootElement);
			}
			// Each copied attribute is cleared on the source by setting it to null, because
			// createNewGrid already set it on the target cell.
			for (String attributeNameToMove : newGrid.attributesToMove.get(cell))
			{
				GridSystemFixerHelper.changeAttributeValue(cell,
						attributeNameToMove, null, undoOperations,
						redoOperations, rootElement);
			}

			// remove extra attributes from cells to merge
			if (GridCell.getSpan(cell, true) > 1)
				GridSystemFixerHelper.changeAttributeValue(cell, "rowspan",
						null, undoOperations, redoOperations, rootElement);
			// Spans above 1 are cleared the same way. The boolean passed to getSpan selects
			// rowspan when true and colspan when false, matching the attribute being removed.
			if (GridCell.getSpan(cell, false) > 1)
				GridSystemFixerHelper.changeAttributeValue(cell, "colspan",
						null, undoOperations, redoOperations, rootElement);
		}

		for (ICell cell : cellsToSplit)
		{
			GridSystemFixerHelper.changeSpanValues(cell, 1, 1, undoOperations,
					redoOperations, rootElement);
		}

		// The container only gets explicit span attributes above 1; a span of 1 leaves its
		// attribute untouched.
		if (rowspan > 1)
			GridSystemFixerHelper.changeAttributeValue(container, "rowspan",
					Integer.toString(rowspan), undoOperations, redoOperations,
					rootElement);
		if (colspan > 1)
			GridSystemFixerHelper.changeAttributeValue(container, "colspan",
					Integer.toString(colspan), undoOperations, redoOperations,
					rootElement);

		// When createDefaultGrid yields null, no grid is added and every merged cell's children go
		// straight into the container.
		if (newGrid.gridToAdd != null)
		{
			Operations.addNode(newGrid.gridToAdd, container, null, false,
					undoOperations, redoOperations, rootElement);
		}

		for (ICell cell : cellsToMerge)
		{
			ICell targetCell = null;
			if (newGrid.gridToAdd != null)
			{
				// srcCell2tgxCell has an entry for each merged cell only when a grid was created;
				// checkNotNull stops a cell with no mapped target.
				targetCell = newGrid.srcCell2tgxCell.get(cell);
			}
			else
			{
				targetCell = container;
			}

			Preconditions.checkNotNull(targetCell);

			for (IMFElement elementToMove : newGrid.contentsToMove.get(cell))
			{
				Operations.addNode(elementToMove, targetCell, null, false,
						undoOperations, redoOperations, rootElement);
			}
		}

		if (newGrid.gridToAdd != null)
		{
			this.newCreatedGrid = newGrid.gridToAdd;
			Operations.postUpdate(newGrid.gridToAdd, undoOperations,
					redoOperations, rootElement, false, getClass(),
					debugInfo);
		}

		// The parent grid is post-updated in both branches, after all moves.
		Operations.postUpdate(parentGrid.modelGrid, undoOperations,
				redoOperations, rootElement, false, getClass(),
				debugInfo);
	}

	private NewGrid createNewGrid()
	{
		// Sized by columnCount and the region's rowspan, so each merged cell's row offset inside
		// the region indexes a row of the new grid.
		IGrid gridToAdd = GridSystemFixerHelper.createDefaultGrid(columnCount,
				rowspan, false, GridType.GRID);

		Map<ICell, ICell> srcCell2tgxCell = Maps.newHashMap();
		Map<ICell, List<String>> attributesToMove = Maps.newHashMap();
		Map<ICell, List<IMFElement>> contentsToMove = Maps.newHashMap();

		// ratio scales one parent column to that many new-grid columns, and carry is the
		// remainder. With parentGrid.columnCount 12 and colspan 5, ratio is 2 and carry is 2. A
		// cell at column offset 0 with span 2 gets c = 0 and cs = 4 + 2 = 6. A cell at offset 2
		// with span 3 gets c = 4 + 2 = 6 and cs = 6, so together they cover columns 0 to 11.
		int ratio = this.parentGrid.columnCount / this.colspan;
		int carry = this.parentGrid.columnCount - ratio * this.colspan;

		for (ICell cell : cellsToMerge)
		{
			ICell targetCell = null;
			if (gridToAdd != null)
			{
				// find the corresponding cell of the grid to add
				GridCell gridCell = this.parentGrid.getGridCell(cell);
				int r = gridCell.rowIndex - this.rowIndex;
				int rs = gridCell.rowSpan;
				int c = (gridCell.columnIndex - this.columnIndex) * ratio;
				int cs = gridCell.columnSpan * ratio;

				// Cells starting at offset 0 absorb the carry in their span, and every later cell
				// is shifted right by it.
				if (c > 0)
				{
					c += carry;
				}
				else
				{
					cs += carry;
				}

				// Looks up the target by row r and cell-list index c; an r or c outside the lists
				// throws IndexOutOfBoundsException.
				targetCell = gridToAdd.getRowList().get(r)
						.getCellList().get(c);
				Preconditions.checkNotNull(targetCell);

				// Spans are set directly on the target, not through Operations, because the grid
				// has no parent yet (NewGrid checks this).
				if (rs > 1)
					((MFElement) targetCell).setAttribute("rowspan", rs);
				if (cs > 1)
					((MFElement) targetCell).setAttribute("colspan", cs);

				srcCell2tgxCell.put(cell, targetCell);
			}
			else
			{
				Preconditions.checkState(targetCell == null);
			}

			// set on the targetCell all the attributes which are currently
			// setted on cell
			// and which will not be modified
			List<String> attributeNamesToMove = Lists.newArrayList();
			for (Object obj : ((MFElement) cell).getDOMElement().attributes())
			{
				// Span attributes are skipped because doExecute handles them separately. Names are
				// recorded even with no target cell, so doExecute still clears them from the
				// source.
				if (!(obj instanceof Attribute))
					continue;
				Attribute attribute = (Attribute) obj;
				String attributeName = attribute.getQualifiedName();
				if (attributeName.equals("rowspan")
						|| attributeName.equals("colspan"))
					continue;
				String value = attribute.getValue();
				if (!Strings.isNullOrEmpty(value))
				{
					attributeNamesToMove.add(attributeName);
					if (targetCell != null)
						((MFElement) targetCell).setAttribute(attributeName,
								value);
				}
			}

			attributesToMove.put(cell, attributeNamesToMove);
			// Direct child elements only, as returned by selectElements.
			contentsToMove.put(cell, cell.selectElements("*"));
		}
		return new NewGrid(gridToAdd, srcCell2tgxCell, contentsToMove,
				attributesToMove);
	}

	/**
	 * Read-only result of createNewGrid. Its maps are keyed by merged cell, and the grid, if
	 * present, must still be detached.
	 */
	private static final class NewGrid
	{
		/* class for return result */
		public final IGrid gridToAdd;
		public final Map<ICell, ICell> srcCell2tgxCell;
		public final Map<ICell, List<IMFElement>> contentsToMove;
		public final Map<ICell, List<String>> attributesToMove;

		NewGrid(IGrid gridToAdd, Map<ICell, ICell> srcCell2tgxCell,
				Map<ICell, List<IMFElement>> contentsToMove,
				Map<ICell, List<String>> attributesToMove)
		{
			this.gridToAdd = gridToAdd;
			if (gridToAdd != null)
			{
				// The grid must have no parent, because doExecute attaches it through
				// Operations.addNode so that the attachment is recorded.
				Preconditions.checkArgument(gridToAdd.getParentElement() == null);
			}
			Preconditions.checkNotNull(srcCell2tgxCell);
			Preconditions.checkNotNull(contentsToMove);
			Preconditions.checkNotNull(attributesToMove);

			this.srcCell2tgxCell = Collections
					.unmodifiableMap(srcCell2tgxCell);
			this.contentsToMove = Collections.unmodifiableMap(contentsToMove);
			this.attributesToMove = Collections
					.unmodifiableMap(attributesToMove);
		}
	}
}
