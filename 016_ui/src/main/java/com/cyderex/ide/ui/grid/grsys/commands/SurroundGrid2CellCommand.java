/*
 * Wraps a region of a parent grid in a new one-cell grid placed in the region's top-left cell. The
 * constructor checks the position, the spans and the cell lists. doExecute rewrites the model and
 * records each change in the undo and redo lists. The nested NewGrid builds the detached one-cell
 * grid, copies onto its core cell every non-empty attribute of the merged cells, and collects
 * their child elements. doExecute must run before handleRedone, because newAddedGrid is only set
 * there.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.grid.Grid;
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

import org.dom4j.Attribute;

public final class SurroundGrid2CellCommand extends GrSysSurroudingCommand
{
	private final Collection<IMFElement> elementsToSurround;
	private final List<ICell> cellsToMerge;
	private final List<ICell> cellsToSplit;
	private final Grid parentGrid;
	/**
	 * Null until doExecute runs; handleRedone navigates into it afterwards.
	 */
	private IGrid newAddedGrid;
	/**
	 * Top-left position of the region in the parent grid, and the span the container cell takes
	 * after execution; both spans must be positive.
	 */
	private final int rowIndex, columnIndex, rowspan, colspan;
	
	public SurroundGrid2CellCommand(GrSysViewPageConfiguration conf,
			Collection<IMFElement> elementsToSurround, Grid parentGrid,
			List<ICell> cellsToMerge, List<ICell> cellsToSplit,
			int rowIndex, int columnIndex, int rowspan, int colspan,
			GridType targetGridType)
	{
		super(conf, parentGrid.modelGrid.getRootElement());
		Preconditions.checkArgument(GridType.CELL == targetGridType);
		this.elementsToSurround = elementsToSurround;
		Preconditions.checkNotNull(elementsToSurround);
		// An empty selection fails with IllegalStateException, while the other bad arguments fail
		// with IllegalArgumentException; cellsToSplit may be empty.
		Preconditions.checkState(!elementsToSurround.isEmpty());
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
		// Navigation failures are logged rather than thrown to the caller.
		try
		{
			UpGridAction.perform(newAddedGrid,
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
			// After undo the editor returns to the parent grid, and the outline selection is
			// restored to the surrounded elements.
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
		// All validation happens in the constructor, so execution is never refused here.
		return true;
	}

	@Override
	protected void doExecute(List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations, IMFRootElement rootElement,
			MFUpdater.MFUpdaterDebugInfo debugInfo)
	{
		// The cell at (rowIndex, columnIndex) becomes the container: it takes the rowspan x
		// colspan span and receives the new grid, while cellsToMerge are cleaned up and
		// cellsToSplit are reset to 1x1.
		ICell container = parentGrid.getModel(rowIndex, columnIndex);
		// NewGrid is built before cleanupCell runs, so it copies the merged cells' attributes and
		// children as they were before cleanup.
		NewGrid newGrid = new NewGrid(cellsToMerge);

		// remove extra attributes from cells to merge
		for (ICell cell : this.cellsToMerge)
		{
			GridSystemFixerHelper.cleanupCell(cell, undoOperations, redoOperations,
					rootElement);
		}

		for (ICell cell : cellsToSplit)
		{
			GridSystemFixerHelper.changeSpanValues(cell, 1, 1, undoOperations,
					redoOperations, rootElement);
		}
		GridSystemFixerHelper.changeSpanValues(container, rowspan, colspan,
				undoOperations, redoOperations, rootElement);

		// The grid is attached before its core cell is filled, and every step is recorded in the
		// undo and redo lists.
		Operations.addNode(newGrid.gridToAdd, container, null, false,
				undoOperations, redoOperations, rootElement);
		newAddedGrid = newGrid.gridToAdd;

		for (IMFElement elementToMove : newGrid.contentsToMove)
		{
			Operations.addNode(elementToMove, newGrid.coreCell, null, false,
					undoOperations, redoOperations, rootElement);

		}
		// The core cell of the one-cell grid keeps a 1x1 span.
		GridSystemFixerHelper.changeSpanValues(newGrid.coreCell, 1, 1,
				undoOperations, redoOperations, rootElement);
		// Both the new grid and the parent grid are post-updated only after all structural changes
		// are done.
		Operations.postUpdate(newGrid.gridToAdd, undoOperations,
				redoOperations, rootElement, false, getClass(),
				debugInfo);
		Operations.postUpdate(parentGrid.modelGrid, undoOperations,
				redoOperations, rootElement, false, getClass(),
				debugInfo);
	}

	/**
	 * Detached one-cell grid together with the snapshot of what the merged cells carry over into
	 * it.
	 */
	private static final class NewGrid
	{
		public final IGrid gridToAdd;
		public final ICell coreCell;
		public final List<IMFElement> contentsToMove;

		NewGrid(List<ICell> cellsToMerge)
		{
			this.gridToAdd = GridSystemFixerHelper.createDefaultGrid(1, false,
					GridType.CELL);
			this.coreCell = GridType.getCoreCell(gridToAdd);
			List<IMFElement> contentsToMove = Lists.newArrayList();
			for (ICell cell : cellsToMerge)
			{
				// Every attribute with a non-empty value is copied by qualified name. When several
				// merged cells set the same attribute, the last cell in cellsToMerge wins. Copied
				// rowspan or colspan values are reset to 1x1 later in doExecute.
				for (Object obj : ((MFElement) cell).getDOMElement()
						.attributes())
				{
					Attribute attr = (Attribute) obj;
					String value = attr.getValue();
					if (!Strings.isNullOrEmpty(value))
					{
						String attrName = attr.getQualifiedName();
						((MFElement) coreCell).setAttribute(attrName, value);
					}
				}

				// Direct child elements only; doExecute adds them to the core cell in this order.
				contentsToMove.addAll(cell.selectElements("*"));
			}

			this.contentsToMove = Collections.unmodifiableList(contentsToMove);
		}
	}
}
