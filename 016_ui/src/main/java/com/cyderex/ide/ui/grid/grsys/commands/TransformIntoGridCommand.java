/*
 * Removes an element and adds in its place a new grid that holds a set of elements, one per row.
 * doExecute detaches the elements to place and removes the replaced element. It then adds a
 * labelled grid, sized by the input's column count and element count, to the target container, and
 * copies missing attributes and extra sub-elements onto that container. Finally it puts each
 * element into the first cell of its own row. All changes go into the undo and redo lists, and
 * newGrid is set during execution for handleRedone.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.actions.UpGridAction;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public final class TransformIntoGridCommand extends AbstractCommand
{
	private final TransformIntoGridInput input;
	private final GrSysViewPageConfiguration conf;
	private IGrid newGrid;
	
	public TransformIntoGridCommand(TransformIntoGridInput input,
			GrSysViewPageConfiguration conf)
	{
		super(input.sourceContainer.getRootElement(), false);
		this.input = input;
		this.conf = Preconditions.checkNotNull(conf);
	}

	@Override
	public boolean canExecute()
	{
		// With nothing to place the command is disabled; doExecute re-checks the same count.
		return !this.input.getElementsToPlace().isEmpty();
	}
	
	@Override
	protected void handleRedone()
	{
		try
		{
			UpGridAction.perform(newGrid, conf.getGraphEditor().getMultiEditor());
		}
		catch (Throwable exception)
		{
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	@Override
	protected void handleUndone()
	{
		try
		{
			// Undo only restores the outline selection; unlike redo, it does not navigate the
			// editor.
			SpecialPagePartsHelper.selectGridOutline(input.elementToTransform,
					input.conf.layoutViewerEditorPart);
		}
		catch (Throwable exception)
		{
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}
	
	@Override
	protected void doExecute(List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations,
			IMFRootElement rootElement, MFUpdater.MFUpdaterDebugInfo debugInfo)
	{
		int elementsToPlaceCount = input.getElementsToPlace().size();
		Preconditions.checkState(elementsToPlaceCount > 0);
		
		// cleanup
		for (IMFElement elementToPlace : this.input.getElementsToPlace())
		{
			// Elements that are already detached are skipped, so removeNode is only called on
			// attached ones.
			if (elementToPlace.getParentElement() != null)
				Operations.removeNode(elementToPlace, undoOperations, redoOperations, rootElement);
		}
		Operations.removeNode(this.input.elementToBeRemoved, undoOperations, redoOperations, rootElement);

		// add grid
		this.newGrid = GridSystemFixerHelper.createDefaultGrid(
				Math.max(this.input.getColumnCount().count, 1),
				Math.max(elementsToPlaceCount, 1), true, GridType.GRID);

		((MFElement) this.newGrid).setAttribute("label",
				this.input.getGridLabel());
		// Both sizes of the grid created above are at least 1. For example, a column count of 0
		// and three elements give one column and three rows, one row per element.
		Operations.addNode(this.newGrid, this.input.targetContainer,
				this.input.nextTargetSiblingElement, false, undoOperations,
				redoOperations, rootElement);
		// transfer attributes
		IMFElement destination = this.input.targetContainer;
		// The destination must use the cell clipboard handler before attributes are written to it.
		Preconditions.checkState(TransformIntoGridInput.CELL_CLIPBOARD_HANDLER == destination
				.getClipboardHandler());
		for (Map.Entry<String, String> entry : this.input
				.getAttributeValuesToTransfer().entrySet())
		{
			String attrName = entry.getKey();
			// Only attributes that are unset or empty on the container are written, so existing
			// non-empty values are left untouched.
			if (Strings.isNullOrEmpty(destination
					.valueOf("@" + attrName)))
				GridSystemFixerHelper.changeAttributeValue(destination,
						attrName, entry.getValue(), undoOperations,
						redoOperations, rootElement);
		}

		// transfer sub elements
		Preconditions.checkState(TransformIntoGridInput.CELL_CLIPBOARD_HANDLER == destination
				.getClipboardHandler());
		// Each sub-element is turned into a new model element and added to the container with no
		// next sibling.
		for (Element subElement : this.input.getSubElementsToTransfer())
		{
			/*
			 * It is a subElement (some children of a cell) then it must be
			 * created with webml namespace
			 */
			IMFElement newElement = MFElementHelper.createElement(subElement,
					"webml");
			Operations.addNode(newElement, destination, null, false,
					undoOperations, redoOperations, rootElement);
		}

		// place content
		Iterator<IRow> rowsIterator = this.newGrid.getRowList().iterator();
		// The grid has at least as many rows as there are elements, so next() never runs out, and
		// each element goes into the first cell of its own row.
		for (IMFElement elementToPlace : this.input.getElementsToPlace())
		{
			ICell cell = rowsIterator.next().getCellList().iterator().next();
			// Every element must be detached by now, either by the cleanup loop or from the start.
			Preconditions.checkState(elementToPlace.getParentElement() == null);
			Operations.addNode(elementToPlace, cell, null, false,
					undoOperations, redoOperations, rootElement);
		}
		if (GridType.GRID == this.input.targetGridType)
		{
			// a replaced layout component gives the target container the
			// print frame cell layout
			if (this.input.elementToBeRemoved instanceof ILayoutComponent
					&& !Strings.isNullOrEmpty("Print Frame"))
			{
				GridSystemFixerHelper.changeAttributeValue(
						this.input.targetContainer,
						"layout:cellLayout", "Print Frame",
						undoOperations, redoOperations, rootElement);

			}
		}
		// Only the new grid is post-updated, after content placement and the cell-layout change.
		Operations.postUpdate(this.newGrid, undoOperations, redoOperations,
				rootElement, false, getClass(), debugInfo);
	}
}
