/*
 * Works out, while a row-boundary handle is dragged in the grid editor, which cells must grow,
 * shrink, merge, split or move, and whether the drag is allowed. Each drag step calls update(). It
 * turns the pixel deltas of the underlying change-bounds request into whole-row insets through
 * UpdateState, and recomputes the result sets only when those insets or the direction change. A
 * north drag marks the rows it covers as a feedback area and asks computeInfo how each master cell
 * above the boundary must change to make room; a south drag shifts every non-empty cell from the
 * boundary downward. The getters expose the latest sets, error flag and tooltip, so update() must
 * run before the set getters are read.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.grsys.converter.Squares;
import com.cyderex.ide.ui.grid.grsys.views.DevelTestHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.requests.ChangeBoundsRequest;

final class ResizeRowRequest extends ChangeBoundsRequest implements
		IResizeCellsRequest {
	
	/**
	 * Pixel tolerance in unzoomed units: a drag remainder up to this size is dropped, and a larger
	 * one is rounded up to a whole row or column.
	 */
	private final int mousePrecision;
	private final MFScrollingGraphicalViewer viewer;
	/**
	 * Last computed state; null until update() first runs, which getInsets reports as empty
	 * insets.
	 */
	private UpdateState currentUpdateState;
	/**
	 * Insets for the cells above the boundary found by a north drag; rebuilt on each recomputation
	 * and emptied when hasError is set.
	 */
	private Set<ResizingCellInsets> insetsSet;
	/**
	 * Downward shifts for the cells at and below the boundary, filled by a south drag.
	 */
	private Set<ResizingCellInsets> lowerCellInsetsSet;
	/**
	 * Empty cells that a north drag splits into two parts instead of resizing.
	 */
	private Set<SplitEmptySimpleCellData> splitCellsSet;
	private boolean hasError;
	private final Map<?, ?> editPartRegistry;
	private final Squares squareProvider;
	final Grid myGrid;
	private final int rowCount;
	private final int columnCount;
	final RowHandle rowHandle;
	final RowHandle.RowHandleData rowHandleData;
	/**
	 * Index of the first row after the handle's boundary; rows with smaller indices lie before it.
	 */
	private final int rowIndex;
	private final int defaultColumnWidth;
	private final int defaultRowHeight;
	/**
	 * Reset to null at the start of every recomputation and set only on success, so an erroneous
	 * drag has no tooltip.
	 */
	private String toolTipText;
	/**
	 * Cache for toString, filled on its first call.
	 */
	private String asString;

	ResizeRowRequest(GridRootEditPart gridRootEditPart, RowHandle rowHandle, int mousePrecision){
		super("resize");
		this.mousePrecision = mousePrecision;
		Preconditions.checkNotNull(gridRootEditPart);
		this.viewer = gridRootEditPart.getViewer();
		this.rowHandle = rowHandle;
		Preconditions.checkNotNull(rowHandle);
		this.editPartRegistry = gridRootEditPart.getViewer().getEditPartRegistry();
		this.myGrid = (Grid) gridRootEditPart.getGridHelper().getGridItem(gridRootEditPart.getGrid());
		this.rowCount = gridRootEditPart.getGrid().getRowList().size();
		this.columnCount = gridRootEditPart.columnCount;
		this.squareProvider = new Squares(rowCount, columnCount);
		this.rowHandleData = (rowHandle).rowHandleData;
		// With beforeFlag the boundary comes before row index, otherwise after it; e.g. index 2
		// without the flag gives rowIndex 3.
		if(rowHandleData.beforeFlag){
			this.rowIndex = rowHandleData.index;
		} else {
			this.rowIndex = rowHandleData.index + 1;
		}
		defaultColumnWidth = gridRootEditPart.columnWidth;
		defaultRowHeight = gridRootEditPart.rowHeight;
	}
	
	@Override
	public int getDefaultColumnWidth() {
		return defaultColumnWidth;
	}

	@Override
	public int getDefaultRowHeight() {
		return defaultRowHeight;
	}

	@Override
	public AbstractHandle getRequestHandle() {
		return rowHandle;
	}
	
	@Override
	public String toString() {
		if (this.asString == null) {
			this.asString = computeString();
			if (this.asString == null)
				this.asString = super.toString();
		}
		return this.asString;
	}

	private String computeString() {
		StringBuilder sb = new StringBuilder(ResizeRowRequest.class.getSimpleName())
		.append(" ").append(rowHandleData)
		.append(" ").append(currentUpdateState)
		;
		return sb.toString();
	}

	@Override
	public MFScrollingGraphicalViewer getViewer() {
		return viewer;
	}

	@Override
	public AbstractCellEditPart<? extends AbstractCellEditPart.ICellFigure<?>> getSourceCellEditPart() {
		// Always null; getRequestHandle returns the row handle instead.
		return null;
	}
	
	@Override
	public boolean hasError() {
		return hasError;
	}
	
	@Override
	public Set<ResizingCellInsets> getResizingCellInsetsSet() {
		// insetsSet starts null, so this throws until update() has run; callers get a read-only
		// view of the live set.
		return Collections.unmodifiableSet(insetsSet);
	}

	public Set<ResizingCellInsets> getLowerCellInsetsSet() {
		// Returns the live set, or null before the first update().
		return lowerCellInsetsSet;
	}

	@Override
	public Insets getInsets() {
		if(currentUpdateState == null){
			return new Insets();
		}
		// A copy, so callers cannot alter the cached state.
		return new Insets(currentUpdateState.insets);
	}	

	void update() {
		// The zoom is read on every call so that pixel deltas are converted to unzoomed units
		// before snapping to rows.
		double zoom = viewer.getZoomManager().getZoom();
		
		UpdateState newUpdateState = new UpdateState(getResizeDirection(),
				getMoveDelta(), getSizeDelta(), zoom, this.mousePrecision,
				rowIndex, defaultColumnWidth, defaultRowHeight);
		
		// UpdateState equality compares only direction and insets, so mouse moves that stay within
		// the same whole-row step keep the previous results and tooltip.
		if (Objects.equal(currentUpdateState, newUpdateState)) {
			return;
		}
		// From here every result is rebuilt from empty sets, with hasError and the tooltip
		// cleared.
		toolTipText = null;
		currentUpdateState = newUpdateState;
		insetsSet = Sets.newHashSet();
		lowerCellInsetsSet = Sets.newHashSet();
		splitCellsSet = Sets.newHashSet();
		hasError = false;
		boolean updateToolTip = false;
		try {
			if (currentUpdateState.direction == PositionConstants.NORTH) {
				// resize if the row originally is before a used
				// row may be empty => could disappear
				// pay attention to the cells that prevent resizes.
				Squares.SquaresGroups.SquaresGroup feedbackSquaresGroup = this.squareProvider.squaresGroups.get();
				Insets insets = currentUpdateState.insets;
				// Marks every column of rows rowIndex - top up to rowIndex + bottom - 1; e.g.
				// rowIndex 3, top 2 and bottom 0 mark rows 1 and 2.
				for(int r =  rowIndex - insets.top; r < rowIndex + insets.bottom; r++){
					for(int c = 0; c < this.squareProvider.columnCount; c++){
						feedbackSquaresGroup.set(r, c, true);
					}
				}
				feedbackSquaresGroup.setUnmodifiable();
				
				// Clamped at row 0 to build the fallback rectangle handed to toRectangle.
				int top = Math.max(rowIndex - currentUpdateState.insets.top, 0);
				int bottom = Math.max(rowIndex + currentUpdateState.insets.bottom, 0);
				Squares.Rectangle defaultRectangle = new Squares.Rectangle(0, top, this.squareProvider.columnCount -1, bottom - top);
				Squares.Rectangle sr = feedbackSquaresGroup.toRectangle(defaultRectangle, Squares.getDirectionByCode(currentUpdateState.direction));
				Rectangle feedbackRect = new Rectangle(sr.x, sr.y, sr.width, sr.height);
				
				// The mask keeps only the squares outside the feedback area, so computeInfo can
				// see which part of a cell would remain.
				Squares.SquaresGroups.SquaresGroup mask = feedbackSquaresGroup.getCopy().not();
				// One cell that cannot be fitted makes the whole drag an error; the finally block
				// then clears all sets.
				if(!getOtherResizingCellInsets(mask, feedbackRect, currentUpdateState.direction)){
					this.hasError = true;
				} else {
					updateToolTip = true;
				}
				
			} else if (currentUpdateState.direction == PositionConstants.SOUTH) {
				Collection<GridCell> visitedCells = Sets.newHashSet();
				int offset = currentUpdateState.insets.bottom;
				// Each distinct master cell from the boundary down moves by offset rows: top inset
				// -offset and bottom inset +offset, so its span stays the same.
				for(int r = rowIndex; r < rowCount; r++){
					for(int c = 0; c < this.squareProvider.columnCount; c++){
						GridCell myGridCell = this.myGrid.getGridMasterCell(r, c);
						// The same master cell can be returned for several squares; the visited
						// set adds it once.
						if(myGridCell == null || visitedCells.contains(myGridCell)){
							continue;
						}
						visitedCells.add(myGridCell);
						AbstractCellEditPart<?> cellEditPart = ResizeCellsRequest.getCellEditPart(myGridCell, editPartRegistry);
						// Cells without an edit part, and empty cells of type CELL_WITHOUT_GRID,
						// are not shifted.
						if (cellEditPart == null 
								|| (cellEditPart.type == CellEditPartType.CELL_WITHOUT_GRID
										&& cellEditPart.isEmpty())) {
							continue;
						}
						lowerCellInsetsSet.add(new ResizingCellInsets(cellEditPart, new Insets(-offset, 0, offset, 0)));
					}
				}
				updateToolTip = true;
			} else if (currentUpdateState.direction != PositionConstants.NONE) {
				throw new RuntimeException("Invalida direction: " + currentUpdateState.direction);
			}
		} finally {
			// On error no partial result survives, so callers see empty sets together with
			// hasError.
			if (this.hasError) {
				insetsSet = Sets.newHashSet();
				lowerCellInsetsSet = Sets.newHashSet();
				splitCellsSet = Sets.newHashSet();
			}
		}
		// The tooltip is taken from the handle only after the sets are final, and only on success.
		if (updateToolTip) {
			toolTipText = rowHandle.updateToolTip();
		}
	}
	
	@Override
	public String getToolTipText() {
		return toolTipText;
	}
	
	/**
	 * Returns false as soon as one master cell cannot be fitted, leaving the sets partly filled
	 * for update() to clear. Empty insets mean the cell needs no change and it is left out.
	 */
	private boolean getOtherResizingCellInsets(Squares.SquaresGroups.SquaresGroup mask, Rectangle feedbackRect, int direction){
		for(GridCell gridCell : getOtherAffectedMasterCells()){
			Object obj = computeInfo(gridCell, mask, feedbackRect.getCopy(), direction);
			if(obj == null){
				return false;
			}
			if(obj instanceof Insets){
				Insets insets = (Insets) obj;
				if(insets.isEmpty()){
					continue;
				}
				ResizingCellInsets resizingCellInsets = new ResizingCellInsets(ResizeCellsRequest.getCellEditPart(gridCell, this.editPartRegistry), insets);
				insetsSet.add(resizingCellInsets);
			} else if(obj instanceof SplitEmptySimpleCellData){
				SplitEmptySimpleCellData splitEmptySimpleCellData = (SplitEmptySimpleCellData) obj;
				this.splitCellsSet.add(splitEmptySimpleCellData);
			} else {
				throw new ClassCastException("Invalid object type "+obj);
			}
		}
		return true;
	}
	
	/**
	 * Returns insets for the cell; a SplitEmptySimpleCellData for an empty cell whose parent grid
	 * type is GRID when its remaining squares form two pieces; or null when the cell cannot be
	 * fitted.
	 */
	private Object computeInfo(GridCell gridCell, Squares.SquaresGroups.SquaresGroup mask, Rectangle feedbackRect, int direction){
		if (gridCell == null) {
			return null;
		}
		Squares.SquaresGroups.SquaresGroup squaresGroup = this.squareProvider.squaresGroups.get();
		Squares.SquaresGroups.fillSquaresGroup(squaresGroup, gridCell);
		squaresGroup.setUnmodifiable();
		Squares.SquaresGroups.SquaresGroup squaresGroupAndMask = squaresGroup.getCopy().and(mask);
		
		// When the squares left outside the feedback fail validate(), an empty cell directly in a
		// GRID is split into the parts before and after the feedback; other cells fall through to
		// the rectangle cases below.
		if(!squaresGroupAndMask.validate()){
			GridType parentGridType = GridType.getParentGridType(gridCell.modelCell);
			if(parentGridType == GridType.GRID && gridCell.modelCell.isEmpty()){
				Rectangle before = new Rectangle();
				Rectangle after = new Rectangle();
				boolean ok = this.getRectangles(squaresGroupAndMask, before, after);
				if(!ok){
					return null;
				}
				AbstractCellEditPart<?> cellEditPart = (AbstractCellEditPart<?>) this.viewer.getEditPartRegistry().get(gridCell.modelCell);
				return new SplitEmptySimpleCellData(cellEditPart, before, after);
			}
		} 
		// Cell bounds in grid squares: x is the column, y the row, and width and height are the
		// spans.
		Rectangle defaultRectangle = new Rectangle(gridCell.columnIndex, gridCell.rowIndex, gridCell.columnSpan, gridCell.rowSpan);
		
		Squares.Rectangle dsr = new Squares.Rectangle(defaultRectangle.x, defaultRectangle.y, defaultRectangle.width, defaultRectangle.height);
		Squares.Rectangle sr = squaresGroup.toRectangle(dsr, Squares.getDirectionByCode(direction));
		Rectangle rect = new Rectangle(sr.x, sr.y, sr.width, sr.height);
		
		Insets insets = new Insets();
		Rectangle intersectedRect = rect.getCopy().intersect(feedbackRect);
		// Fully covered cell: bottom and right insets equal to minus the spans collapse it; e.g. a
		// cell spanning one row and two columns gets bottom -1 and right -2.
		if(intersectedRect.equals(rect)) {
			//merge
			insets.left = 0;
			insets.top = 0;
			insets.bottom = -gridCell.rowSpan;
			insets.right = -gridCell.columnSpan;
		} else if(!intersectedRect.isEmpty()) {
			// shrink
			// compute insets
			if(intersectedRect.y == rect.y && intersectedRect.width == rect.width){
				insets.top = -Math.min(intersectedRect.height, rect.height);
			}
			
			if(intersectedRect.bottom() == rect.bottom() && intersectedRect.width == rect.width){
				insets.bottom = -Math.min(intersectedRect.height, rect.height);
			}
			
			if(intersectedRect.x == rect.x && intersectedRect.height == rect.height){
				insets.left = -Math.min(intersectedRect.width, rect.width);
			}
			
			if(intersectedRect.right() == rect.right() && intersectedRect.height == rect.height){
				insets.right = -Math.min(intersectedRect.width, rect.width);
			}
			if(insets.top > 0 || insets.left > 0 || insets.bottom > 0 || insets.right > 0){
				throw new RuntimeException("Unexpected expanding insets instead of a shrinking one : "+insets);
			}
		} else {
			// expand
			insets.top = Math.max(rect.y - feedbackRect.bottom(), 0);
			insets.left = Math.max(rect.x - feedbackRect.right(), 0);
			insets.bottom =  Math.max(feedbackRect.y - rect.bottom(), 0);
			insets.right =  Math.max(feedbackRect.x - rect.right(), 0);
			if(insets.top < 0 || insets.left < 0 || insets.bottom < 0 || insets.right < 0){
				throw new RuntimeException("Unexpected shrinking insets instead of an expanding one : "+insets);
			} 
			// A cell growing vertically must lie within the feedback's columns, and one growing
			// sideways within its rows; otherwise null is returned.
			if(insets.top > 0 || insets.bottom > 0){
				if(rect.x < feedbackRect.x || rect.right() > feedbackRect.right()){
					return null;
				}
			} 
			if(insets.left > 0 || insets.right > 0){
				if(rect.y < feedbackRect.y || rect.bottom() > feedbackRect.bottom()){
					return null;					
				}
			}
		}
		return insets;
	}
	
	/**
	 * Fills rect1 and rect2 only when all set squares lie in a single row and form exactly two
	 * separate runs; e.g. columns 0-1 and 4-5 of one row give two rectangles two columns wide. A
	 * second non-empty row, a third run or a single run returns false.
	 */
	private boolean getRectangles(Squares.SquaresGroups.SquaresGroup squaresGroupAndMask, Rectangle rect1, Rectangle rect2){
		boolean done = false;
		Squares.SquaresGroups.SquaresGroup sg1 = this.squareProvider.squaresGroups.get();
		Squares.SquaresGroups.SquaresGroup sg2 = this.squareProvider.squaresGroups.get();
		for(int row = 0; row < squaresGroupAndMask.rowCount; row++){
			int rowCode = squaresGroupAndMask.getRowCode(row);
			// Rows with a zero row code are skipped; done records that one row has already been
			// split.
			if(rowCode == 0){
				continue;
			}
			if(done){
				return false;
			}
			Squares.SquaresGroups.SquaresGroup sg = null;
			boolean fillingState = false;
			for(int column = 0; column < squaresGroupAndMask.columnCount; column++){
				boolean square = squaresGroupAndMask.has(row, column);
				if(!fillingState && square){
					if(sg == null){
						sg = sg1;
					} else if(sg == sg1){
						// The second run starts here; the first group is frozen before switching.
						sg.setUnmodifiable();
						sg = sg2;
					} else {
						return false;
					}
					fillingState = true;
				} else if(fillingState && !square){
					fillingState = false;
				}
				if(fillingState){
					sg.set(row, column, true);
				}
			}
			// A row with only one run cannot be split.
			if(sg != sg2){
				return false;
			}
			sg.setUnmodifiable();
			done = true;
		}
		if(sg1.isEmpty() || sg2.isEmpty()){
			return false;
		}
		Squares.Rectangle sr1 = sg1.toRectangle();
		Squares.Rectangle sr2 = sg2.toRectangle();
		rect1.setBounds(new Rectangle(sr1.x, sr1.y, sr1.width, sr1.height));
		rect2.setBounds(new Rectangle(sr2.x, sr2.y, sr2.width, sr2.height));
		Preconditions.checkState(!rect1.isEmpty());
		Preconditions.checkState(!rect2.isEmpty());
		return true;
	}
	
	/**
	 * Collects the master cells of the rows the drag reaches before the boundary, e.g. rows 2 and
	 * 1 for rowIndex 3 and top 2; a top of zero or less collects nothing. The set keeps a cell
	 * found more than once to a single entry.
	 */
	private Collection<GridCell> getOtherAffectedMasterCells() {
		Collection<GridCell> masterCells = Sets.newHashSet();
		for(int j = 0; j < currentUpdateState.insets.top; j++){
			int r = rowIndex - j - 1 ;
			if(r < 0){
				break;
			}
			for(int c = 0; c < columnCount; c++){
				addMasterCell(masterCells, r, c);
			}
		}
		return masterCells;
	}

	/**
	 * Every square in those rows must have a master cell, otherwise the request fails with an
	 * exception.
	 */
	private void addMasterCell(Collection<GridCell> masterCells, int r, int c){
		GridCell masterCell = myGrid.getGridMasterCell(r, c);
		if (masterCell == null) {
			throw new RuntimeException("Master cell not found at r=" + r + " c=" + c);
		}
		masterCells.add(masterCell);
	}
	
	/**
	 * Whole-step insets derived from one drag position, together with its direction.
	 */
	private static final class UpdateState {
		private final Insets insets;
		private final int direction;

		private UpdateState(int dir, Point moveDelta, Dimension sizeDelta,
				double zoom, int mousePrecision, int rowIndex, int defaultColumnWidth, int defaultRowHeight) {
			// Deltas are scaled on their absolute values and the sign is restored afterwards, so
			// truncation goes toward zero in both directions.
			double scale = 1 / zoom;
			
			boolean changeXSignum = moveDelta.x < 0;
			boolean changeYSignum = moveDelta.y < 0;
			int moveX = (int) ((double) Math.abs(moveDelta.x) * scale);
			int moveY = (int) ((double) Math.abs(moveDelta.y) * scale);
			Point moveStepsDelta = new Point(moveX,
					moveY);
			if (changeXSignum) {
				moveStepsDelta.x = -moveStepsDelta.x;
			}
			if (changeYSignum) {
				moveStepsDelta.y = -moveStepsDelta.y;
			}
			boolean changeWidthSignum = sizeDelta.width < 0;
			boolean changeHeightSignum = sizeDelta.height < 0;
			int resizeWidth = (int) ((double) Math.abs(sizeDelta.width) * scale);
			int resizeHeight = (int) ((double) Math.abs(sizeDelta.height) * scale);
			Dimension sizeStepsDelta = new Dimension(
					resizeWidth,
					resizeHeight);
			if (changeWidthSignum) {
				sizeStepsDelta.width = -sizeStepsDelta.width;
			}
			if (changeHeightSignum) {
				sizeStepsDelta.height = -sizeStepsDelta.height;
			}
			
			// snap to whole cells: a remainder beyond the mouse precision counts as a full step
			int carryLeft = moveStepsDelta.x % defaultColumnWidth;
			if(Math.abs(carryLeft) > mousePrecision){
				int missing = (int) (Math.signum(carryLeft) * (defaultColumnWidth - Math.abs(carryLeft)));
				moveStepsDelta.x += missing;
				sizeStepsDelta.width -= missing;
			}
			
			// A size remainder snaps the far edge on its own, after the move snap has been folded
			// into the size.
			int carryRight = sizeStepsDelta.width % defaultColumnWidth;
			if(Math.abs(carryRight) > mousePrecision){
				int missing = (int) (Math.signum(carryRight) * (defaultColumnWidth - Math.abs(carryRight)));
				sizeStepsDelta.width += missing;
			}
			
			// E.g. with row height 20 and precision 5, a move of -27 leaves carry -7, beyond 5, so
			// missing is -13: the move becomes -40 and the height grows by 13, keeping the far
			// edge fixed. A carry of 5 or less is dropped by the division below.
			int carryTop = moveStepsDelta.y % defaultRowHeight;
			if(Math.abs(carryTop) > mousePrecision){
				int missing = (int) (Math.signum(carryTop) * (defaultRowHeight - Math.abs(carryTop)));
				moveStepsDelta.y += missing;
				sizeStepsDelta.height -= missing;
			}
			
			int carryBottom = sizeStepsDelta.height % defaultRowHeight;
			if(Math.abs(carryBottom) > mousePrecision){
				int missing = (int) (Math.signum(carryBottom) * (defaultRowHeight - Math.abs(carryBottom)));
				sizeStepsDelta.height += missing;
			}
			// Integer division turns the snapped pixel values into whole cell steps.
			moveStepsDelta.x /= defaultColumnWidth;
			moveStepsDelta.y /= defaultRowHeight;
			sizeStepsDelta.width /= defaultColumnWidth;
			sizeStepsDelta.height /= defaultRowHeight;

			this.direction = dir;
			// Insets are top, left, bottom, right: the moved edge takes the negated move, the far
			// edge the move plus the size; e.g. move -2 and size 2 rows give top 2 and bottom 0.
			this.insets = new Insets(-moveStepsDelta.y, -moveStepsDelta.x,
					moveStepsDelta.y + sizeStepsDelta.height, moveStepsDelta.x
							+ sizeStepsDelta.width);
			// Each inset shrinks by at most one step, and top cannot exceed rowIndex, so the
			// feedback never reaches above row 0.
			this.insets.left = Math.max(insets.left, -1);
			this.insets.right = Math.max(insets.right, -1);
			this.insets.top = Math.min(rowIndex, Math.max(insets.top, -1));
			this.insets.bottom = Math.max(insets.bottom, -1);
		}

		@Override
		public int hashCode() {
			// A constant hash stays consistent with equals, which compares only direction and
			// insets.
			return UpdateState.class.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof UpdateState))
				return false;
			UpdateState other = (UpdateState) obj;
			if (this.direction != other.direction)
				return false;
			if (!Objects.equal(this.insets, other.insets))
				return false;
			return true;
		}

		private String asString;

		@Override
		public String toString() {
			if (this.asString == null) {
				this.asString = computeString();
				if (this.asString == null)
					this.asString = super.toString();
			}
			return this.asString;
		}

		private String computeString() {
			StringBuilder sb = new StringBuilder(UpdateState.class
					.getSimpleName());
			sb.append(" Dir=").append(DevelTestHelper.getLabel(direction));
			sb.append(" Insets=").append(insets);
			return sb.toString();
		}
	}
}
