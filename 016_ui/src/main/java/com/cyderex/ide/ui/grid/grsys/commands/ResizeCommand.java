/*
 * Resizes grid cells as a single undoable model edit, with every change recorded into the undo and
 * redo operation lists. The constructor takes the resize insets and split data built elsewhere.
 * From them it picks the insets whose cells must be removed, and it decides once whether there is
 * anything to do at all. doExecute then runs three passes in a fixed order: it cleans up removed
 * cells, sets the spans of split intersections, and moves each remaining cell to its new top-left
 * position with new spans. A post-update on the grid two levels above the source cell closes the
 * edit.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.grid.grsys.converter.GridSystemFixerHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.grid.grsys.editparts.CellEditPartType;
import com.cyderex.ide.ui.grid.grsys.editparts.ResizingCellInsets;
import com.cyderex.ide.ui.grid.grsys.editparts.SplitEmptySimpleCellData;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

public final class ResizeCommand extends AbstractCommand {

	/**
	 * Grid two levels above the source cell; its only use is as the target of the final
	 * post-update.
	 */
	private final IGrid parentGrid;
	private final Set<ResizingCellInsets> resizingCellInsetsSet;
	private final Set<SplitEmptySimpleCellData> splitCellsSet;
	/**
	 * Insets whose cells need removal, except empty cells without a grid; doExecute cleans these
	 * cells up and then skips them in the resize pass.
	 */
	public final Set<ResizingCellInsets> removingResizingCellInsetsSet;
	/**
	 * Computed once in the constructor, so canExecute never re-scans the sets.
	 */
	private final boolean preConditions;

	public ResizeCommand(
			final ICell sourceCell, 
			final Set<ResizingCellInsets> resizingCellInsetsSet,
			final Set<SplitEmptySimpleCellData> splitCellsSet) {
		super(sourceCell.getRootElement(), false);

		this.parentGrid = (IGrid) sourceCell.getParentElement().getParentElement();

		this.resizingCellInsetsSet = Collections.unmodifiableSet(resizingCellInsetsSet);
		Preconditions.checkNotNull(resizingCellInsetsSet);

		this.splitCellsSet = Collections.unmodifiableSet(splitCellsSet);
		Preconditions.checkNotNull(splitCellsSet);

		// Split data alone makes the command worth running; the loop below can only switch this
		// on, never off.
		boolean test = !splitCellsSet.isEmpty();
		final Set<ResizingCellInsets> set = Sets.newHashSet();
		for (ResizingCellInsets resizingCellInsets : resizingCellInsetsSet) {

			if (resizingCellInsets.removingCellRequired) {
				// An empty cell without a grid that needs removal is kept out of the removal set.
				// It is therefore not cleaned up, and the resize pass treats it like any other
				// cell.
				if (
						resizingCellInsets.cellEditPart.type==CellEditPartType.CELL_WITHOUT_GRID && 
						resizingCellInsets.cellEditPart.isEmpty()) {
					continue;
				}
				set.add(resizingCellInsets);
			}
			// Entries skipped by the continue above never reach this line, so their insets do not
			// count. A removed cell with non-empty insets still enables the command.
			test |= !resizingCellInsets.getInsets().isEmpty();
		}
		this.removingResizingCellInsetsSet = Collections.unmodifiableSet(set);
		this.preConditions = test;

		setLabel("Resize Cell");
	}

	private boolean preConditions() {
		return this.preConditions;
	}

	@Override
	public boolean canExecute() {
		// False only when there is no split data and every counted inset is empty.
		if (!preConditions()) {
			return false;
		}
		return true;
	}

	protected void doExecute(
			List<IMFOperation> undoOperations, List<IMFOperation> redoOperations,
			IMFRootElement rootElement, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// Guards callers that skip canExecute: with nothing to do it throws
		// IllegalArgumentException.
		Preconditions.checkArgument(canExecute());

		if ("".equals("2")) {
			showDebugDialog();
		}

		// remove simple cells removed during the resizing
		for (final ResizingCellInsets resizingCellInsets : removingResizingCellInsetsSet) {
			// The model cell is reached through the edit part when the command runs; it is not
			// stored at construction.
			ICell cell = resizingCellInsets.cellEditPart.getMyGridCell().modelCell;
			GridSystemFixerHelper.cleanupCell(cell, undoOperations, redoOperations, rootElement);
		}

		// execute split intersections
		for (SplitEmptySimpleCellData data : splitCellsSet) {

			// Each split carries two rectangles in grid coordinates. rect1 gives the new span
			// values for the edit part's own cell. rect2 both locates a second cell (row y, column
			// x) and gives its spans. Example: rect2 with x=2, y=1, width 1, height 3 passes
			// height 3 and width 1 to the cell at row 1, column 2.
			final Rectangle rect1 = data.rect1.getCopy();
			final ICell cell1 = data.cellEditPart.getMyGridCell().modelCell;
			GridSystemFixerHelper.changeSpanValues(cell1, rect1.height, rect1.width, undoOperations, redoOperations, rootElement);
			// The grid comes from cell1, so rect2 is looked up in that same grid.
			final IGrid grid = (IGrid) cell1.getParentElement().getParentElement();

			final Rectangle rect2 = data.rect2.getCopy();
			final ICell cell2 = grid.getRowList().get(rect2.y).getCellList().get(rect2.x);
			GridSystemFixerHelper.changeSpanValues(cell2, rect2.height, rect2.width, undoOperations, redoOperations, rootElement);
		}

		// execute resize
		for (final ResizingCellInsets resizingCellInsets : resizingCellInsetsSet) {

			// Removed cells were cleaned up in the first pass and are not resized.
			if (removingResizingCellInsetsSet.contains(resizingCellInsets)) {
				continue;
			}

			resizeCell(resizingCellInsets, undoOperations, redoOperations, rootElement);
		}

		Operations.postUpdate(this.parentGrid, undoOperations, redoOperations, rootElement, false, getClass(), debugInfo);
	}

	/**
	 * Expands the stored grid bounds by the insets, and the cell at the new top-left corner takes
	 * over. Example: bounds x=2, y=1, w=1, h=1 with insets left 1 and bottom 1 become x=1, y=1,
	 * w=2, h=2, so the cell at row 1, column 1 receives height 2 and width 2.
	 */
	private static void resizeCell(ResizingCellInsets resizingCellInsets,
			List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations,
			IMFRootElement rootElement) {

		final ICell srcCell = resizingCellInsets.cellEditPart.getMyGridCell().modelCell;
		final IGrid grid = (IGrid) srcCell.getParentElement().getParentElement();
		// Copies are needed because expand changes its rectangle in place; without them the stored
		// bounds would change.
		final Rectangle oldBounds = resizingCellInsets.getGridCellBounds().getCopy();
		final Rectangle newBounds = oldBounds.getCopy().expand(resizingCellInsets.getInsets());

		final ICell tgxCell = grid.getRowList().get(newBounds.y).getCellList().get(newBounds.x);
		Preconditions.checkNotNull(srcCell);
		Preconditions.checkNotNull(tgxCell);

		// When the corner moves, the target is emptied first, then the source contents are moved
		// into it, then the source is cleaned. The contents end up only in the target.
		if (tgxCell != srcCell) {
			GridSystemFixerHelper.cleanupCell(tgxCell, undoOperations, redoOperations, rootElement);
			GridSystemFixerHelper.transferAllContents(srcCell, tgxCell, undoOperations, redoOperations, rootElement);
			GridSystemFixerHelper.cleanupCell(srcCell, undoOperations, redoOperations, rootElement);
		}

		// set span values
		GridSystemFixerHelper.changeSpanValues(tgxCell, newBounds.height, newBounds.width, undoOperations, redoOperations, rootElement);
	}

	private void showDebugDialog() {

		Comparator<Object> comparator = new Comparator<Object>() {
			@Override
			public int compare(Object s1, Object s2) {
				return (s1 + "").compareTo(s2 + "");
			}
		};
		List<?> list1 = Lists.newArrayList(resizingCellInsetsSet);
		java.util.Collections.sort(list1, comparator);

		List<?> list2 = Lists.newArrayList(splitCellsSet);
		java.util.Collections.sort(list2, comparator);

		String message =
				"Resizing:\n         " + Joiner.on("\n         ").join(list1) + "\n\n" +
						"Splitting:\n" + "         " + Joiner.on("\n         ").join(list2);

		MessageDialog dialog = new MessageDialog(
				Workbenches.getActiveShell(), "Work in progress", null, 
				message, MessageDialog.WARNING, new String[] { IDialogConstants.OK_LABEL }, 0);
		dialog.create();
		Shell shell = dialog.getShell();
		Point shellSize = shell.getSize();
		Point newShellSize = new Point(900, 500);
		Point delta = new Point(
				(newShellSize.x - shellSize.x)/2, 
				(newShellSize.y - shellSize.y)/2);

		shell.setSize(newShellSize);

		Point oldShellLocation = shell.getLocation();
		shell.setLocation(oldShellLocation.x - delta.x, oldShellLocation.y - delta.y);
		dialog.open();
	}

	@Override
	public String toString() {
		// Prints the class name followed by both input sets.
		return getClass().getSimpleName() + " " + resizingCellInsetsSet + " " + splitCellsSet;
	}

}
