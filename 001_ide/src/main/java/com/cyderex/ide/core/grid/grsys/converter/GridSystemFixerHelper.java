/*
 * Builds grid layout model elements (a grid holds rows, a row holds cells) through the "webml"
 * model factory, and edits existing ones while recording each edit into caller-supplied undo and
 * redo operation lists. The factory methods nest: a grid builds its rows and a row builds its
 * cells. When asked, the first cell of a row gets a colspan equal to the column count, so one cell
 * covers the whole row. The editing methods all pass the same undo list, redo list and root
 * element on to Operations. Span values go through changeAttributeValue, which stores a span of 1
 * as no attribute.
 */
package com.cyderex.ide.core.grid.grsys.converter;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutLocation;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.ISubPage;

import java.util.List;

import org.dom4j.Attribute;

public final class GridSystemFixerHelper {

	private GridSystemFixerHelper() {}

	/**
	 * Single-row shorthand for the full factory method.
	 */
	public static IGrid createDefaultGrid(int columns, boolean setColspan, GridType gridType) {
		return createDefaultGrid(columns, 1, setColspan, gridType);
	}

	public static IGrid createDefaultGrid(int columns, int rows, boolean setColspan, GridType gridType) {
		Preconditions.checkNotNull(gridType);
		IGrid grid = (IGrid) MFRegistry.getModelFactory("webml")
				.createElement(IGrid.class);
		// With rows of zero the grid has no rows at all.
		for (int r = 0; r < rows; r++) {
			((MFElement) grid).addChild(createDefaultRow(columns, setColspan), null);
		}
		((MFElement) grid).setAttribute("containerType", gridType.attributeValue);
		// The CELL check runs only after the rows are built, so a CELL request with more than one
		// column fails with IllegalArgumentException and the grid just built is discarded.
		if (GridType.CELL == gridType) {
			Preconditions.checkArgument(columns == 1);
		}
		return grid;
	}

	public static IRow createDefaultRow(int columns, boolean setColspan) {
		IRow row = (IRow) MFRegistry.getModelFactory("webml")
				.createElement(IRow.class);
		List<ICell> cells = createDefaultCells(columns, setColspan);
		for (ICell cell : cells) {
			((MFElement) row).addChild(cell, null);
		}
		return row;
	}

	public static List<ICell> createDefaultCells(int count, boolean setColspan) {
		List<ICell> cells = Lists.newArrayList();
		for (int i = 0; i < count; i++) {
			ICell cell = (ICell) MFRegistry.getModelFactory("webml")
				.createElement(ICell.class);
			cells.add(cell);
			// Only the first cell carries a span: a count of 4 gives a first cell with colspan 4
			// followed by three cells with none. A count of 0 returns an empty list.
			if (i == 0 && setColspan) {
				((MFElement) cell).setAttribute("colspan", count);
			}
		}
		return cells;
	}

	/**
	 * Inserts fresh, span-less cells into the given cell's row. refCell moves on to each new cell,
	 * so every insertion is placed relative to the cell just added rather than all relative to the
	 * original cell.
	 */
	public static List<ICell> addCells(int cells, ICell cell, List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations, IMFRootElement rootElement) {
		IRow row = (IRow) cell.getParentElement();
		ICell refCell = cell;
		List<ICell> newCells = GridSystemFixerHelper.createDefaultCells(cells, false);
		for (ICell missingCell : newCells) {
			Operations.addNode(missingCell, row, refCell, true, undoOperations, redoOperations, rootElement);
			refCell = missingCell;
		} 		
		return newCells;
	}

	public static boolean changeAttributeValue(IMFElement element, String attributeName, String newValue,
			List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IMFRootElement rootElement) {
		// a span of 1 is the default and is stored as no attribute
		if (("rowspan".equals(attributeName) || "colspan".equals(attributeName))
				&& !Strings.isNullOrEmpty(newValue)) {
			// A non-numeric value makes parseInt throw NumberFormatException, and zero or a
			// negative span fails the check. "3" is kept as given, while "1" turns into null and
			// clears the attribute.
			int v = Integer.parseInt(newValue);
			Preconditions.checkArgument(v > 0, "Invalid value %s as %s", newValue, attributeName);
			if (v == 1) {
				newValue = null;
			}
		}
		// The result of Operations is returned unchanged; changeSpanValues combines these results
		// into its own changed flag.
		return Operations.changeAttributeValue(element, attributeName, newValue, undoOperations, redoOperations,
				rootElement);
	}
	
	/**
	 * Finds the grid to use in two steps. First, if source is a page nested in a page or
	 * alternative, it looks for subpages registered under that page's id that sit below gridOwner;
	 * if several match, the last one wins. If that finds nothing, it takes gridOwner's own
	 * layout:Grid child.
	 */
	public static ILayoutLocation getOrCreateFirstFreeLocation(IMFElement newElement, IMFElement source, IMFElement gridOwner,
			List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IMFRootElement rootElement) {
		IGrid grid = null;
		if (source instanceof IPage) {
			IMFElement parent = source.getParentElement();
			if (parent instanceof IPage || parent instanceof IAlternative) {
				String pageId = source.valueOf("@id");
				for (ISubPage subPage : source.<ISubPage>selectElements("key('subPages', '" + pageId + "')")) {
					if (MFElementHelper.isDescendantFrom(subPage, gridOwner)) {
						grid = subPage.getGrid();
					}
				}				
			}
		}
		if (grid == null && gridOwner != null) {
			grid = (IGrid) gridOwner.selectSingleElement("layout:Grid");
		}
		// Only grids that are not CELL grids are filled here; the other cases fall through to the
		// standard layout system below.
		if (grid != null && GridType.CELL != GridType.getType(grid)) {
			// reuse the topmost of the trailing empty rows, if any
			IRow emptyRow = null;
			List<IRow> rows = grid.getRowList();
			// Walks upward from the last row and stops at the first non-empty one. With rows
			// [filled, empty, empty], the row at index 1 is chosen.
			for (int r = rows.size() - 1; r >= 0; r--) {
				IRow row = rows.get(r);
				if (isEmptyRow(row)) {
					emptyRow = row;
				} else {
					break;
				}
			}
			if (emptyRow == null) {
				IGenericPanelLike page = null;
				// The nearest panel-like ancestor of gridOwner supplies the layout system, and
				// that layout system gives the column count for the new row. The new row is
				// appended with one cell spanning every column, which is exactly what isEmptyRow
				// accepts.
				for (IMFElement elem = gridOwner; elem != null; elem = elem.getParentElement()) {
					if (elem instanceof IGenericPanelLike) {
						page = (IGenericPanelLike) elem;
						break;
					}
				}
				Preconditions.checkNotNull(page);
				ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(page);
				Preconditions.checkNotNull(layoutSystem);
				int columnsCount = layoutSystem.getGridColumnCount(grid);
				emptyRow = GridSystemFixerHelper.createDefaultRow(columnsCount, true);
				Operations.addNode(emptyRow, grid, null, false, undoOperations, redoOperations, rootElement);
			}
			ICell firstFreeCell = emptyRow.getCellList().iterator().next();
			return firstFreeCell;
		}
		// Used when no grid was found or the grid is a CELL grid. This path needs a new element
		// and a panel-like owner.
		Preconditions.checkNotNull(newElement);
		Preconditions.checkArgument(gridOwner instanceof IGenericPanelLike);
		return LayoutSystemManager.INSTANCE.getLayoutSystemByName("standard")
				.getOrCreateFirstFreeLocation(newElement, source, gridOwner, undoOperations, redoOperations, rootElement);
	}

	/**
	 * A row counts as empty only in the shape createDefaultRow(n, true) produces. Its first cell
	 * must have a colspan equal to the row's cell count (3 cells with colspan 3, for example),
	 * must have no content, and must have a rowspan of 1. A null row or a row with no cells is not
	 * empty.
	 */
	private static boolean isEmptyRow(IRow row) {
		if (row == null) {
			return false;
		}
		List<ICell> cells = row.getCellList();
		if (cells.isEmpty()) {
			return false;
		}
		ICell firstCell = cells.iterator().next();
		if (!(GridCell.getSpan(firstCell, false) == cells.size())) {
			return false;
		} else if (!firstCell.isEmpty()) {
			return false;
		} else if (!(GridCell.getSpan(firstCell, true) == 1)) {
			return false;
		}
		return true;
	}

	public static void transferSpanAttributes(ICell sourceCell, ICell targetCell,
			List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IMFRootElement rootElement) {		
		// Spans are read through GridCell, so a missing attribute arrives as a number and is
		// written back in normalized form.
		int colspan = GridCell.getSpan(sourceCell, false);
		int rowspan = GridCell.getSpan(sourceCell, true);		
		changeSpanValues(targetCell, rowspan, colspan, undoOperations, redoOperations, rootElement);
	}

	public static void cleanupCell(ICell cell, List<IMFOperation> undoOperations, List<IMFOperation> redoOperations,
			IMFRootElement rootElement) {		
		// The attribute list is copied first because every change alters the underlying DOM
		// attribute list during the loop. Clearing each attribute through changeAttributeValue
		// records a separate undo step for it.
		for (Object obj : Lists.newArrayList(((MFElement) cell).getDOMElement().attributes())) {
			if (!(obj instanceof Attribute)) {
				continue;
			}
			Attribute attribute = (Attribute) obj;
			if (Strings.isNullOrEmpty(attribute.getValue())) {
				continue;
			}
			String attrName = attribute.getQualifiedName();
			GridSystemFixerHelper.changeAttributeValue(cell, attrName, null, undoOperations, redoOperations, rootElement);
		}
		// Child elements are removed after the attributes, each as its own recorded operation.
		for (IMFElement child : cell.selectElements("*")) {
			Operations.removeNode(child, undoOperations, redoOperations, rootElement);
		}
	}

	public static boolean changeSpanValues(ICell container, int rowspan, int colspan,
			List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IMFRootElement rootElement) {
		boolean changed = false;
		String rowspanValue = null;
		// Any span of 1 or less becomes null, which removes the attribute. The two calls use the
		// non-short-circuit |= operator, so both run even when the first one reports a change.
		if (rowspan > 1) {
			rowspanValue = Integer.toString(rowspan);
		}
		changed |= GridSystemFixerHelper.changeAttributeValue(
				container, "rowspan", rowspanValue, undoOperations, redoOperations, rootElement);
		String colspanValue = null;
		if (colspan > 1) {
			colspanValue = Integer.toString(colspan);
		}
		changed |= GridSystemFixerHelper.changeAttributeValue(
				container, "colspan", colspanValue, undoOperations, redoOperations, rootElement);
		return changed;
	}

	public static void transferAllContents(ICell srcCell, ICell tgxCell, List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations, IMFRootElement rootElement) {
		// Each non-empty source attribute is written onto the target, overwriting attributes of
		// the same name. Target attributes the source lacks stay in place, and the source keeps
		// its own attributes.
		for (Object obj : Lists.newArrayList(((MFElement) srcCell).getDOMElement().attributes())) {
			if (!(obj instanceof Attribute)) {
				continue;
			}
			Attribute attribute = (Attribute) obj;
			String value = attribute.getValue();
			if (Strings.isNullOrEmpty(value)) {
				continue;
			}
			GridSystemFixerHelper.changeAttributeValue(tgxCell, attribute.getQualifiedName(), value,
					undoOperations, redoOperations, rootElement);
		}
		// Each child is detached from the source and then appended at the end of the target,
		// keeping the source order.
		for (IMFElement child : srcCell.selectElements("*")) {
			Operations.removeNode(child, undoOperations, redoOperations, rootElement);
			Operations.addNode(child, tgxCell, null, false, undoOperations, redoOperations, rootElement);
		}
	}

	/**
	 * Builds a named custom location holding a one-column CELL grid. The default grid's cell gets
	 * no colspan.
	 */
	public static ICustomLocation createNewCustomLocation(final String name, IMFElement columnCountOwner) {
		ICustomLocation newLocation = (ICustomLocation) new CreateMFOperation(
				ICustomLocation.class, "webml").execute();
		((MFElement) newLocation).setAttribute("name", name);
		MFElement newGrid = (MFElement) GridSystemFixerHelper.createDefaultGrid(1, false, GridType.CELL);
		((MFElement) newLocation).addChild(newGrid, null);
		return newLocation;
	}

}
