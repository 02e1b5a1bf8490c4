/*
 * Moves or extends the selection of grid cells in a hooked viewer with the arrow keys. One shared
 * instance keeps an anchor cell (r0, c0), row and column step offsets from it, and the root edit
 * part they belong to. getInfo turns this state into a rectangle clamped to the grid, and select
 * pushes that rectangle's cell contents to the viewer. The selection listener re-anchors whenever
 * a cell is selected by other means. While a key is handled the listener is muted, and
 * lastSelection lets it ignore events equal to what the manager itself last saw.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Collection;
import java.util.Set;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

public final class SelectionByKeyboardManager {

	private static final boolean ENABLED = "".equals("");
	
	public static final SelectionByKeyboardManager INSTANCE = new SelectionByKeyboardManager();

	private final _Listener fListener = new _Listener(this);
	/**
	 * Viewers passed to hook and not yet unhooked.
	 */
	private final Set<MFScrollingGraphicalViewer> viewerControls = Sets.newHashSet();
	private GridRootEditPart gridRootEditPart;
	/**
	 * Anchor row and column. They are -1 when no cell is anchored, which makes getInfo return
	 * null.
	 */
	private int r0;
	private int c0;
	/**
	 * Signed offsets from the anchor. With Shift they grow the rectangle; without it they go back
	 * to 0 once a new anchor is found.
	 */
	private int horizontalSteps;
	private int verticalSteps;
	/**
	 * Viewer selection recorded after each anchor change or selection push; the listener compares
	 * events against it to skip the manager's own changes.
	 */
	private ISelection lastSelection; 

	private SelectionByKeyboardManager() {
		super();
	}

	/**
	 * Returns true only when an arrow key was handled. It needs an anchor whose root part is still
	 * attached and shown in the same viewer that delivered the key.
	 */
	public boolean handleKeyDown(KeyEvent e, MFScrollingGraphicalViewer gridGraphicalViewer) {
		if (!ENABLED)return false;
		if (e == null || gridGraphicalViewer == null || gridRootEditPart == null || gridRootEditPart.getParent() == null) {
			return false;
		}
		if (gridGraphicalViewer != gridRootEditPart.getViewer()) {
			return false;
		}
		return fListener.keyPressed(e);
	}

	public void hook(MFScrollingGraphicalViewer gridGraphicalViewer) {
		if (!ENABLED) return;
		try {
			// Hooking or unhooking also clears the anchor. A null viewer fails the check, and the
			// failure is only logged.
			reset();
			Preconditions.checkNotNull(gridGraphicalViewer);
			viewerControls.add(gridGraphicalViewer);
			gridGraphicalViewer.addSelectionChangedListener(fListener);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
	}

	public void unhook(MFScrollingGraphicalViewer gridGraphicalViewer) {
		if (!ENABLED) return;
		try {
			reset();
			Preconditions.checkNotNull(gridGraphicalViewer);
			gridGraphicalViewer.removeSelectionChangedListener(fListener);
			viewerControls.remove(gridGraphicalViewer);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
		}
	}

	private void reset() {
		setStartingCell(-1, -1, 0, 0, null);
	}

	/**
	 * Besides storing the anchor, refreshes lastSelection from the new root part's viewer, or
	 * clears it when the part is null.
	 */
	private void setStartingCell(int r0, int c0, int verticalSteps0, int horizontalSteps0, GridRootEditPart gridRootEditPart) {
		this.r0 = r0;
		this.c0 = c0;
		this.gridRootEditPart = gridRootEditPart;
		verticalSteps = verticalSteps0;
		horizontalSteps = horizontalSteps0;
		updateLastSelection();
		printoutStatus();
	}

	private void printoutStatus() {
		if("".equals("")) return;
		System.out.println(new StringBuilder("r=").append(r0).append(" c=").append(c0)
				.append(" vSteps=").append(verticalSteps).append(" hSteps=").append(horizontalSteps)
				.toString());
	}

	/**
	 * Without Shift, the step is applied and the next non-empty cell in that direction becomes the
	 * anchor with steps reset to 0; the step is undone if no such cell exists. With Shift, the
	 * step stays unless it would put the far corner outside the grid. Example: c0=4 in 5 columns,
	 * Shift+Right gives 4+1=5 >= 5, so the step is undone and the unchanged rectangle is sent
	 * again.
	 */
	private boolean horizontalSteps(int dir, boolean shiftPressed) {
		horizontalSteps += dir;
		printoutStatus();
		if(!shiftPressed){
			boolean b = changeSingleSelection(dir > 0 ? PositionConstants.RIGHT : PositionConstants.LEFT);
			if(!b){
				horizontalSteps -= dir;
				printoutStatus();
				return false;
			}
		} else {
			Info info = getInfo();
			if (info != null && (c0 + horizontalSteps < 0 || c0 + horizontalSteps >= info.grid.columnCount)) {
				horizontalSteps -= dir;
				printoutStatus();
			}
		}
		return notifySelectionChanged();
	}

	/**
	 * Vertical counterpart of horizontalSteps, bounded by rowCount instead of columnCount.
	 */
	private boolean verticalSteps(int dir, boolean shiftPressed) {
		verticalSteps += dir;
		printoutStatus();
		if(!shiftPressed){
			boolean b = changeSingleSelection(dir > 0 ? PositionConstants.BOTTOM : PositionConstants.TOP);
			if(!b){
				verticalSteps -= dir;
				printoutStatus();
				return false;
			}
		} else {
			Info info = getInfo();
			if (info != null && (r0 + verticalSteps < 0 || r0 + verticalSteps >= info.grid.rowCount)) {
				verticalSteps -= dir;
				printoutStatus();
			}
		}
		return notifySelectionChanged();
	}

	/**
	 * Scans outward from the current rectangle, column by column or row by row, across the band
	 * covered by the current cell's span. It stops at the first cell from getGridMasterCell with a
	 * non-empty model cell, which becomes the new anchor. When no rectangle can be built it clears
	 * the anchor and still returns true. An unknown direction throws, is logged, and gives false.
	 */
	private boolean changeSingleSelection(int pos) {
		try {
			Info info = getInfo();
			if(info == null || info.grid == null || info.gridRootEditPart == null){
				reset();
				return true;
			}
			if (pos == PositionConstants.RIGHT) {
				GridCell gridCell0 = info.grid.getGridMasterCell(info.r1, info.c1);
				if (gridCell0 == null) {
					return false;
				}
				int span = gridCell0.rowSpan;
				// Starts past the current cell's width: anchor column 2 with columnSpan 2, one
				// step right, gives c2=3, so the scan begins at column 3+2-1=4.
				for (int x = info.c2 + gridCell0.columnSpan - 1; x < info.grid.columnCount; x++) {
					if (changeSingleSelectionHorizontally(x, info, span)) {
						return true;
					}
				}
				return false;
			} else if (pos == PositionConstants.LEFT) {
				// After one step left from offset 0, c1 is the new column and c2 the anchor's, so
				// the span is read at c2 and the scan runs from c1 toward column 0.
				GridCell gridCell0 = info.grid.getGridMasterCell(info.r1, info.c2);
				if (gridCell0 == null) {
					return false;
				}
				int span = gridCell0.rowSpan;
				for (int x = info.c1; x >= 0; x--) {
					if (changeSingleSelectionHorizontally(x, info, span)) {
						return true;
					}
				}
				return false;
			} else if (pos == PositionConstants.BOTTOM) {
				GridCell gridCell0 = info.grid.getGridMasterCell(info.r1, info.c1);
				if (gridCell0 == null) {
					return false;
				}
				int span = gridCell0.columnSpan;
				// Starts past the current cell's height, the same way the right-hand scan starts
				// past its width.
				for (int y = info.r2 + gridCell0.rowSpan - 1; y < info.grid.rowCount; y++) {
					if (changeSingleSelectionVertically(y, info, span)) {
						return true;
					}
				}
				return false;
			} else if (pos == PositionConstants.TOP) {
				GridCell gridCell0 = info.grid.getGridMasterCell(info.r2, info.c1);
				if (gridCell0 == null) {
					return false;
				}
				int span = gridCell0.columnSpan;
				for (int y = info.r1; y >= 0; y--) {
					if (changeSingleSelectionVertically(y, info, span)) {
						return true;
					}
				}
				return false;
			} else {
				throw new RuntimeException();
			}
		}catch(Throwable exception){
			Logs.logError(exception, exception.getLocalizedMessage(),WRUIPlugin.getDefault().getBundle());
			return false;
		}

	}

	private boolean changeSingleSelectionVertically(int y, Info info, int span) {
		// Checks only columns c1 to c1+span-1, the width of the cell being left. The first
		// non-empty hit becomes the anchor at that cell's own row and column index.
		for (int x = info.c1; x < info.c1 + span; x++) {
			GridCell gridCell = info.grid.getGridMasterCell(y, x);
			ICell cell = gridCell != null ? gridCell.modelCell : null;
			if (cell != null && !cell.isEmpty()) {
				setStartingCell(gridCell.rowIndex, gridCell.columnIndex, 0, 0, info.gridRootEditPart);
				return true;
			}
		}
		return false;
	}

	private boolean changeSingleSelectionHorizontally(int x, Info info, int span) {
		for (int y = info.r1; y < info.r1 + span; y++) {
			GridCell gridCell = info.grid.getGridMasterCell(y, x);
			ICell cell = gridCell != null ? gridCell.modelCell : null;
			if (cell != null && !cell.isEmpty()) {
				setStartingCell(gridCell.rowIndex, gridCell.columnIndex, 0, 0, info.gridRootEditPart);
				return true;
			}
		}
		return false;
	}

	/**
	 * A failed push is logged and reported as false. lastSelection is refreshed in every case so
	 * the listener can recognise the event that follows.
	 */
	private boolean notifySelectionChanged() {
		try {
			return select(getInfo());
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault()
					.getBundle());
			return false;
		} finally{
			updateLastSelection();
		}
	}

	/**
	 * Snapshot of the rectangle, with inclusive rows r1..r2 and columns c1..c2, together with the
	 * grid objects needed to read and select it.
	 */
	private static final class Info {
		public final int r1; 
		public final int r2; 
		public final int c1; 
		public final int c2; 
		public final Grid grid;
		public final GridType gridType;
		public final GridRootEditPart gridRootEditPart;
		public final MFScrollingGraphicalViewer viewer;
		private Info(int r1, int r2, int c1, int c2, Grid grid, MFScrollingGraphicalViewer viewer, GridRootEditPart gridRootEditPart){
			this.r1 = r1;
			this.r2 = r2;
			this.c1 = c1;
			this.c2 = c2;
			this.grid = grid;
			this.gridType = GridType.getType(grid.modelGrid);
			this.viewer = viewer;
			this.gridRootEditPart = gridRootEditPart;
		}
	}

	/**
	 * Needs an anchor and a root part that has both a viewer and a grid. Each axis is ordered so
	 * its lower bound comes first, then clamped to the grid. Example: r0=4 with verticalSteps -2
	 * gives rows 2..4, and r0=4 with +3 in a 6-row grid gives rows 4..5.
	 */
	private Info getInfo() {
		if(gridRootEditPart == null || c0 < 0 || r0 < 0){
			return null;
		}
		MFScrollingGraphicalViewer viewer = gridRootEditPart.getViewer();
		if(viewer == null){
			return null;
		}
		GridHelper gridHelper = gridRootEditPart.getGridHelper();
		Grid grid = gridHelper.getGridItem(gridRootEditPart.getGrid());
		if (grid == null) {
			return null;
		}
		int r1 = r0;
		int r2 = r0 + verticalSteps;
		if (r1 > r2) {
			int temp = r1;
			r1 = r2;
			r2 = temp;
		}
		r1 = Math.min(grid.rowCount-1, Math.max(0, r1));
		r2 = Math.min(grid.rowCount-1, Math.max(0, r2));
		int c1 = c0;
		int c2 = c0 + horizontalSteps;
		if (c1 > c2) {
			int temp = c1;
			c1 = c2;
			c2 = temp;
		}
		c1 = Math.min(grid.columnCount-1, Math.max(0, c1));
		c2 = Math.min(grid.columnCount-1, Math.max(0, c2));
		return new Info(r1, r2, c1, c2, grid, viewer, gridRootEditPart);
	}

	/**
	 * Only a grid of type GridType.GRID contributes elements; any other type yields an empty
	 * selection. Each cell adds its only child, or the core cell when that child is a grid of type
	 * CELL. Because the elements go into a set, a spanned cell met at several positions is added
	 * once.
	 */
	private static boolean select(Info info) {
		if(info == null){
			return false;
		}
		Collection<IMFElement> elements = Sets.newHashSet();
		if (GridType.GRID == info.gridType) {
			for (int c = info.c1; c <= info.c2; c++) {
				for (int r = info.r1; r <= info.r2; r++) {
					GridCell gridCell = info.grid.getGridMasterCell(r, c);
					if (gridCell != null) {
						ICell cell = gridCell.modelCell;
						if (cell != null) {
							IMFElement child = GridType.getOnlyChild(cell);
							if (child instanceof IGrid) {
								IGrid grid = (IGrid) child;
								if (GridType.CELL == GridType.getType(grid)) {
									child = GridType.getCoreCell(grid);
								}
							}
							if (child != null) {
								elements.add(child);
							}
						}
					}
				}
			}
		}
		StructuredSelection newSelection = (StructuredSelection) SelectionHelper.createNewSelection(elements, info.viewer);
		// Throws when the created selection's size differs from the element count;
		// notifySelectionChanged logs this and answers false.
		Preconditions.checkState(newSelection.size() == elements.size());
		info.viewer.setSelection(newSelection);
		return true;
	}

	private void updateLastSelection() {
		try{
			lastSelection = null;
			if(gridRootEditPart == null){
				return;
			}
			MFScrollingGraphicalViewer viewer = gridRootEditPart.getViewer();
			if(viewer == null){
				return;
			}
			lastSelection = viewer.getSelection();
		}catch(Throwable exception){
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	private ISelection getLastSelection() {
		return lastSelection;
	}

	private static final class _Listener implements ISelectionChangedListener {

		private final SelectionByKeyboardManager fManager;

		// to prevent reset
		private boolean enableSelectionListener = true;

		private _Listener(SelectionByKeyboardManager manager) {
			super();
			fManager = manager;
			Preconditions.checkNotNull(manager);
		}

		boolean keyPressed(KeyEvent e) {
			// The listener is muted while the key is handled, so the selection set by select does
			// not reset the anchor. The previous flag is restored in finally, even when handling
			// throws.
			boolean oldEnableSelectionListener = enableSelectionListener;
			enableSelectionListener = false;
			try {
				boolean shiftPressed = (e.stateMask & SWT.SHIFT) != 0;
				if (e.keyCode == SWT.ARROW_UP) {
					return fManager.verticalSteps(-1, shiftPressed);
				} else if (e.keyCode == SWT.ARROW_DOWN) {
					return fManager.verticalSteps(1, shiftPressed);
				} else if (e.keyCode == SWT.ARROW_LEFT) {
					return fManager.horizontalSteps(-1, shiftPressed);
				} else if (e.keyCode == SWT.ARROW_RIGHT) {
					return fManager.horizontalSteps(1, shiftPressed);
				}
				return false;
			} finally {
				enableSelectionListener = oldEnableSelectionListener;
			}
		}

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			try {
				if (!enableSelectionListener) {
					return;
				}
				ISelection lastSelection = fManager.getLastSelection();
				ISelection selection = event.getSelection();
				// An event equal to the last recorded selection came from the manager itself, so
				// the anchor is kept.
				if (lastSelection!= null && lastSelection.equals(selection)) {
					return;
				}
				// Any other change drops the anchor first; it stays cleared unless the selection
				// leads to a cell edit part with a grid cell.
				fManager.reset();
				if (selection.isEmpty()) {
					return;
				}
				Object selectedElement = Selections.getSingleElement(selection);
				if (!(selectedElement instanceof GridItemEditPart<?, ?>)) {
					return;
				}
				GridItemEditPart<?, ?> gridItemEditPart = (GridItemEditPart<?, ?>) selectedElement;
				AbstractCellEditPart<?> cellEditPart = null;
				if (gridItemEditPart instanceof AbstractCellEditPart<?>) {
					cellEditPart = (AbstractCellEditPart<?>) gridItemEditPart;
				} else if (gridItemEditPart instanceof AbstractCellContentEditPart<?, ?>) {
					cellEditPart = ((AbstractCellContentEditPart<?, ?>) gridItemEditPart).getParent();
				}
				if (cellEditPart == null) {
					return;
				}
				GridCell gridCell = cellEditPart.getMyGridCell();
				if (gridCell == null) {
					return;
				}
				GridRootEditPart gridRootEditPart = cellEditPart.getGridRootEditPart();
				// The anchor starts with zero steps, so the next arrow key moves from this cell.
				fManager.setStartingCell(gridCell.rowIndex, gridCell.columnIndex, 0, 0, gridRootEditPart);
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
	}

}
