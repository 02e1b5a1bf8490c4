/*
 * Turns a drag on a grid cell's resize handle into whole-cell steps and works out how the
 * neighbouring cells must shrink, grow or split to make room. Each call to update() builds an
 * UpdateState from the request's move and size deltas, the viewer zoom and the snapping tolerance,
 * and returns early when that state equals the previous one. A new state gives insets for the
 * source cell and a feedback rectangle with its complement mask in grid coordinates, and
 * computeInfo tests each master cell beside a moving edge against them. The results are a set of
 * per-edit-part insets and a set of empty cells to split in two. A cell that cannot be fitted
 * marks the whole request as failing and keeps only the source entry.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.grsys.converter.Squares;
import com.cyderex.ide.core.grid.grsys.converter.Squares.SquaresGroups;
import com.cyderex.ide.core.grid.grsys.converter.Squares.SquaresGroups.SquaresGroup;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.editparts.AbstractCellEditPart.ICellFigure;
import com.cyderex.ide.ui.grid.grsys.views.DevelTestHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * The handle and source edit part are fixed at construction, while the move delta, size delta and
 * direction change during the drag and are read again by each update().
 */
final class ResizeCellsRequest extends ChangeBoundsRequest implements IResizeCellsRequest {
	/**
	 * Immutable snapshot of one drag position, expressed in whole grid steps, so that update() can
	 * skip the work when the pointer moves without crossing a step.
	 */
	private static final class UpdateState {
		/**
		 * The deltas arrive in zoomed viewer pixels. They are unscaled, snapped to whole columns
		 * and rows, clamped to the source cell span, and turned into insets.
		 */
		private UpdateState(int dir, Point moveDelta, Dimension sizeDelta, boolean includingMode, Dimension cellStepSize, double zoom, GridCell sourceGridCell, int mousePrecision,
				int defaultColumnWidth, int defaultRowHeight) {
			this.fIncludingMode = includingMode;
			// Dividing by the zoom turns viewer pixels back into unzoomed pixels. For example,
			// zoom 2 and a 60 pixel move give 30.
			double scale = 1d / zoom;
			
			// Changes the sign to manages only the unsigned values
			boolean changeXSignum = moveDelta.x < 0;
			boolean changeYSignum = moveDelta.y < 0;
			// Scaling the absolute value and restoring the sign afterwards makes the cast truncate
			// toward zero the same way for both directions.
			int moveX = (int)(Math.abs(moveDelta.x) * scale);
			int moveY = (int)(Math.abs(moveDelta.y)* scale);
			Point moveStepsDelta = new Point(moveX, moveY);
			
			if (changeXSignum) {
				moveStepsDelta.x = -moveStepsDelta.x; 
			}
			if (changeYSignum) {
				moveStepsDelta.y = -moveStepsDelta.y; 
			}
			
			boolean changeWidthSignum = sizeDelta.width < 0;
			boolean changeHeightSignum = sizeDelta.height < 0;
			int resizeWidth = (int)(Math.abs(sizeDelta.width) * scale);
			int resizeHeight = (int)(Math.abs(sizeDelta.height) * scale);
			Dimension sizeStepsDelta = new Dimension(resizeWidth, resizeHeight);
			
			if (changeWidthSignum) {
				sizeStepsDelta.width = -sizeStepsDelta.width;
			}
			if (changeHeightSignum) {
				sizeStepsDelta.height  = -sizeStepsDelta.height;
			}
			
			// Shift of the left side (move delta on x)
			int carryLeft = moveStepsDelta.x % defaultColumnWidth;
			// Java's remainder keeps the dividend's sign, so a negative carry rounds away from
			// zero as well. With width 100 and precision 10, a move of 30 has carry 30 and missing
			// 70, giving a move of 100 and a width 70 smaller. A move of 5 stays below the
			// precision and is dropped by the division.
			if (Math.abs(carryLeft) > mousePrecision) {
				int missing = (int)(Math.signum(carryLeft) * (defaultColumnWidth - Math.abs(carryLeft)));
				moveStepsDelta.x += missing;            // shift of the left side
				sizeStepsDelta.width -= missing;  // ... and reduction of its width
			}
			
			// Shift of the right side (width delta)
			int carryRight = sizeStepsDelta.width % defaultColumnWidth;
			// The right side is snapped after the left shift has already changed the width, so the
			// combined width is the one that gets rounded.
			if (Math.abs(carryRight) > mousePrecision) {
				int missing = (int)(Math.signum(carryRight) * (defaultColumnWidth - Math.abs(carryRight)));
				sizeStepsDelta.width += missing; // shift of the right side
			}
			
			// ... same process, for the Y "axis"
			// Shift of the top side (move delta on Y)
			int carryTop = moveStepsDelta.y % defaultRowHeight;
			// Same rounding as for the left side, using the row height. The top shift is taken out
			// of the height so the bottom edge stays where it was.
			if (Math.abs(carryTop) > mousePrecision) {
				int missing = (int)(Math.signum(carryTop) * (defaultRowHeight - Math.abs(carryTop)));
				moveStepsDelta.y += missing;             // shift of the top side
				sizeStepsDelta.height -= missing;  // ... and reduction of its height
			}
			
			// Shift of the bottom side (height delta)
			int carryBottom = sizeStepsDelta.height % defaultRowHeight;
			if (Math.abs(carryBottom) > mousePrecision) {
				int missing = (int)(Math.signum(carryBottom) * (defaultRowHeight - Math.abs(carryBottom)));
				sizeStepsDelta.height += missing; // shift of the bottom side
			}
			
			// Determines the steps (how many cells are interested)
			moveStepsDelta.x /= defaultColumnWidth;
			// Every value is now a near multiple of the step size, so these divisions give cell
			// counts. Any remainder left is at most mousePrecision and is truncated.
			moveStepsDelta.y /= defaultRowHeight;
			sizeStepsDelta.width /= defaultColumnWidth;
			sizeStepsDelta.height /= defaultRowHeight;
			
			// When the mouse pointer is too far when resizing, a side would
			// cross the opposite one: the steps are clamped to the cell span.
			if (moveStepsDelta.x > sourceGridCell.columnSpan) {
				// Moving the left edge past the right one collapses the cell. The move stops at
				// the span and the width becomes minus the span, so the right inset computed below
				// is zero.
				moveStepsDelta.x = sourceGridCell.columnSpan;
				sizeStepsDelta.width = -sourceGridCell.columnSpan;
			} else if (sizeStepsDelta.width < -sourceGridCell.columnSpan) {
				sizeStepsDelta.width = -sourceGridCell.columnSpan;
			}
	
			// ... same process, for the Y "axis"
			if (moveStepsDelta.y > sourceGridCell.rowSpan) {
				moveStepsDelta.y = sourceGridCell.rowSpan;
				sizeStepsDelta.height = -sourceGridCell.rowSpan;
			} else if (sizeStepsDelta.height < -sourceGridCell.rowSpan) {
				sizeStepsDelta.height = -sourceGridCell.rowSpan;
			}
	
			// Fill the update state
			this.direction = dir;
			// Insets are in cells, and a positive value pushes that side outward. Dragging the
			// left edge one column left gives move -1 and width +1, so left is 1 and right is 0.
			this.insets = new Insets(-moveStepsDelta.y, -moveStepsDelta.x, moveStepsDelta.y + sizeStepsDelta.height, moveStepsDelta.x + sizeStepsDelta.width);
			
			Insets insets = this.insets;
			
			// Avoid having 2 opposite borders, which cross, which breaks the grid
			insets.left = Math.max(insets.left, -cellStepSize.width);
			insets.right = Math.max(insets.right, -cellStepSize.width);
			insets.top = Math.max(insets.top, -cellStepSize.height);
			insets.bottom = Math.max(insets.bottom, -cellStepSize.height);
			
			// Checks if an error occures
			this.hasError = sourceGridCell.rowIndex - insets.top < 0 || sourceGridCell.rowIndex + sourceGridCell.rowSpan + insets.bottom > sourceGridCell.parentGrid.rowCount
					|| sourceGridCell.columnIndex - insets.left < 0 || sourceGridCell.columnIndex + sourceGridCell.columnSpan + insets.right > sourceGridCell.parentGrid.columnCount;
		}

		private final boolean fIncludingMode;

		/**
		 * Each side is at least minus the source span on its axis, so the cell can shrink to
		 * nothing but never turn inside out.
		 */
		private final Insets insets;

		/**
		 * Raw direction code from the request, converted later by Squares.getDirectionByCode.
		 */
		private final int direction;

		/**
		 * Built lazily by toString and kept, because the fields it reads never change.
		 */
		private String asString;
		
		/**
		 * True when the extended source cell would reach past row 0, column 0 or the parent grid's
		 * row or column count.
		 */
		private final boolean hasError;

		/**
		 * Every state shares one hash code, which stays consistent with equals whatever fields
		 * that compares.
		 */
		@Override
		public int hashCode() {
			return UpdateState.class.hashCode();
		}

		/**
		 * Two states match on mode, direction and insets. Equal states are expected to agree on
		 * the error flag, and checkState throws IllegalStateException if they do not.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof UpdateState)) {
				return false;
			}

			final UpdateState other = (UpdateState) obj;

			if (fIncludingMode != other.fIncludingMode) {
				return false;
			}

			if (direction != other.direction) {
				return false;
			}

			if (!Objects.equal(insets, other.insets)) {
				return false;
			}

			Preconditions.checkState(hasError == other.hasError, "Invalid error values");
			
			return true;
		}

		/**
		 * Caches the string on its first call.
		 */
		@Override
		public String toString() {
			if (asString == null) {
				asString = computeString();
				if (asString == null)
					asString = super.toString();
			}
			return asString;
		}

		private String computeString() {
			final StringBuilder sb = new StringBuilder(UpdateState.class.getSimpleName());
			sb.append("Dir=");
			sb.append(DevelTestHelper.getLabel(direction));
			sb.append(" Insets=");
			sb.append(insets);
			sb.append(" IncludingMode=");
			sb.append(fIncludingMode);

			return sb.toString();
		}

		/**
		 * Collects the distinct master cells just outside each side with a positive inset, one row
		 * or column per inset step, across the source cell's span. The result is a set, so a cell
		 * spanning several of the visited squares is listed once.
		 */
		Collection<GridCell> getAffectedMasterCells(final GridCell sourceGridCell) {

			final Collection<GridCell> masterCells = Sets.newHashSet();
			final Grid parentGrid = sourceGridCell.parentGrid;

			final Insets extentions = new Insets(insets);
			// In including mode each shrinking side also visits its one adjacent row or column, so
			// the neighbours there can be given insets that grow them into the freed space. The
			// global manager is read here, not the mode stored in this state.
			if (ResizingCellManager.INSTANCE.isIncludingMode()) {
				if (extentions.top < 0)
					extentions.top = 1;
				if (extentions.left < 0)
					extentions.left = 1;
				if (extentions.bottom < 0)
					extentions.bottom = 1;
				if (extentions.right < 0)
					extentions.right = 1;
			}
			int r, c;

			// Rows above row 0 are skipped, so an inset that would reach past the edge of the grid
			// adds no cells.
			if (extentions.top > 0) {
				for (int j = 0; j < extentions.top; j++) {
					r = sourceGridCell.rowIndex - j - 1;
					if (r >= 0) {
						for (int i = 0; i < sourceGridCell.columnSpan; i++) {
							c = sourceGridCell.columnIndex + i;
							addMasterCell(masterCells, r, c, parentGrid);
						}
					}
				}
			}
			if (extentions.bottom > 0) {
				for (int j = 0; j < extentions.bottom; j++) {
					r = sourceGridCell.rowIndex + sourceGridCell.rowSpan + j;
					if (r < parentGrid.rowCount) {
						for (int i = 0; i < sourceGridCell.columnSpan; i++) {
							c = sourceGridCell.columnIndex + i;
							addMasterCell(masterCells, r, c, parentGrid);
						}
					}
				}
			}

			// Columns are walked along the source's row span, mirroring the row loops above.
			// Indices outside the grid are skipped.
			if (extentions.left > 0) {
				for (int j = 0; j < extentions.left; j++) {
					c = sourceGridCell.columnIndex - j - 1;
					if (c >= 0) {
						for (int i = 0; i < sourceGridCell.rowSpan; i++) {
							r = sourceGridCell.rowIndex + i;
							addMasterCell(masterCells, r, c, parentGrid);
						}
					}
				}
			}
			if (extentions.right > 0) {
				for (int j = 0; j < extentions.right; j++) {
					c = sourceGridCell.columnIndex + sourceGridCell.columnSpan + j;
					if (c < parentGrid.columnCount) {
						for (int i = 0; i < sourceGridCell.rowSpan; i++) {
							r = sourceGridCell.rowIndex + i;
							addMasterCell(masterCells, r, c, parentGrid);
						}
					}
				}
			}

			return masterCells;
		}

		/**
		 * Every square inside the grid is expected to resolve to a master cell. A gap throws a
		 * RuntimeException, which ends the update.
		 */
		private static void addMasterCell(Collection<GridCell> masterCells, int r, int c, Grid parentGrid) {
			GridCell masterCell = parentGrid.getGridMasterCell(r, c);
			if (masterCell == null)
				throw new RuntimeException(new StringBuilder("Master cell not found at r=").append(r).append(" c=").append(c).toString());
			masterCells.add(masterCell);
		}
	}

	/**
	 * The request type is the literal "resize". The source edit part, handle and grid cell must
	 * not be null, and checkNotNull throws NullPointerException if any is. The edit part is
	 * dereferenced on the next line after its check.
	 */
	ResizeCellsRequest(AbstractCellEditPart<?> sourceCellEditPart, ResizeCellHandle resizeCellHandle, int mousePrecision) {
		super("resize");
		this.mousePrecision = mousePrecision;
		this.sourceCellEditPart = sourceCellEditPart;

		Preconditions.checkNotNull(sourceCellEditPart);
		this.viewer = sourceCellEditPart.getViewer();

		this.resizeCellHandle = resizeCellHandle;
		Preconditions.checkNotNull(resizeCellHandle);

		this.editPartRegistry = viewer.getEditPartRegistry();

		this.sourceGridCell = sourceCellEditPart.getMyGridCell();
		Preconditions.checkNotNull(sourceGridCell);
		this.parentGrid = sourceGridCell.parentGrid;

		// Sized to the whole grid, so every squares group taken from it covers all rows and
		// columns.
		this.squareProvider = new Squares(parentGrid.rowCount, parentGrid.columnCount);

		this.defaultColumnWidth = sourceCellEditPart.defaultColumnWidth;
		// The column width is the edit part's default, while the row height is its current one.
		// Both are unzoomed pixels per step, used to snap and divide in UpdateState.
		this.defaultRowHeight = sourceCellEditPart.getCurrentRowHeight();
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
		return resizeCellHandle;
	}

	@Override
	public MFScrollingGraphicalViewer getViewer() {
		return viewer;
	}

	@Override
	public boolean hasError() {
		return hasError;
	}

	@Override
	public AbstractCellEditPart<? extends ICellFigure<?>> getSourceCellEditPart() {
		return sourceCellEditPart;
	}

	@Override
	public Set<ResizingCellInsets> getResizingCellInsetsSet() {
		return Collections.unmodifiableSet(insetsSet);
	}

	public Set<SplitEmptySimpleCellData> getSplitCellsSet() {
		return Collections.unmodifiableSet(splitCellsSet);
	}

	/**
	 * Returns a copy so callers cannot change the stored state. Before the first update() it
	 * returns zero insets.
	 */
	@Override
	public Insets getInsets() {
		if (currentUpdateState == null) {
			return new Insets();
		}
		return new Insets(currentUpdateState.insets);
	}

	/**
	 * Largest leftover, in unzoomed pixels, that is dropped rather than rounded up to a full step.
	 */
	private final int mousePrecision;

	private final MFScrollingGraphicalViewer viewer;

	private final AbstractCellEditPart<?> sourceCellEditPart;

	/**
	 * Null until the first update(). It is replaced only when a differing state is computed.
	 */
	private UpdateState currentUpdateState;

	/**
	 * Assigned by update(), so update() must run before the getter is used. After a failure it
	 * holds only the source cell's entry.
	 */
	private Set<ResizingCellInsets> insetsSet;

	/**
	 * Empty cells that the resize cuts into two separate rectangles. It is cleared whenever
	 * update() fails.
	 */
	private Set<SplitEmptySimpleCellData> splitCellsSet;

	/**
	 * True if the last requested resize cannot be applied to the grid.
	 */
	private boolean hasError;

	private final Map<?, ?> editPartRegistry;

	private final GridCell sourceGridCell;

	private final Grid parentGrid;

	private final Squares squareProvider;

	private final ResizeCellHandle resizeCellHandle;

	private final int defaultColumnWidth;

	private final int defaultRowHeight;

	/**
	 * Reset to null at the start of each recomputation. It is set again only when the update
	 * succeeds.
	 */
	private String toolTipText;

	/**
	 * Recomputes the results for the request's current deltas. Returning early on an unchanged
	 * state keeps the previous sets, error flag and tooltip.
	 */
	void update() {
		
		final double zoom = viewer.getZoomManager().getZoom();
		
		UpdateState newUpdateState = new UpdateState(getResizeDirection(), getMoveDelta(), getSizeDelta(), ResizingCellManager.INSTANCE.isIncludingMode(), new Dimension(sourceGridCell.columnSpan, sourceGridCell.rowSpan), zoom, sourceGridCell,
				mousePrecision, defaultColumnWidth, defaultRowHeight);

		if (Objects.equal(currentUpdateState, newUpdateState)) {
			return;
		}

		toolTipText = null;

		currentUpdateState = newUpdateState;

		insetsSet = Sets.newHashSet();
		splitCellsSet = Sets.newHashSet();
		hasError = false;

		// The source entry is added before any check, so even a failing update reports the source
		// cell's attempted insets.
		final ResizingCellInsets sourceResizingCellInsets = new ResizingCellInsets(sourceCellEditPart, currentUpdateState.insets);
		insetsSet.add(sourceResizingCellInsets);

		try {
			// An out-of-grid resize fails at once. The finally block still runs and trims the
			// sets.
			if (currentUpdateState.hasError) {
				hasError = true;
				return;
			}

			// Marks the squares the source cell would cover after the resize, then freezes that
			// group so later copies and masks cannot change it.
			final SquaresGroup feedbackSquaresGroup = squareProvider.squaresGroups.get();
			final Insets insets = currentUpdateState.insets;
			SquaresGroups.fillSquaresGroup(feedbackSquaresGroup, sourceGridCell, insets.top, insets.left, insets.bottom, insets.right);
			feedbackSquaresGroup.setUnmodifiable();

			final int maxBottom = parentGrid.rowCount - 1;
			final int maxRight = parentGrid.columnCount - 1;
			// Each bound is clamped to the valid index range before the default rectangle is
			// built. This rectangle is passed to toRectangle along with the direction.
			final int top = Math.min(Math.max(sourceGridCell.rowIndex - insets.top, 0), maxBottom);
			final int left = Math.min(Math.max(sourceGridCell.columnIndex - insets.left, 0), maxRight);
			final int bottom = Math.min(Math.max(sourceGridCell.rowIndex + sourceGridCell.rowSpan + insets.bottom, 0), maxBottom);
			final int right = Math.min(Math.max(sourceGridCell.columnIndex + sourceGridCell.columnSpan + insets.right, 0), maxRight);
			final Squares.Rectangle defaultRectangle = new Squares.Rectangle(left, top, right - left, bottom - top);
			final Squares.Rectangle rect = feedbackSquaresGroup.toRectangle(defaultRectangle, Squares.getDirectionByCode(currentUpdateState.direction));
			final Rectangle feedbackRect = new Rectangle(rect.x, rect.y, rect.width, rect.height);

			// The complement of the feedback squares: the part of the grid the resized source does
			// not cover. Neighbours are tested against it.
			final SquaresGroup mask = feedbackSquaresGroup.getCopy().not();

			// A neighbour that cannot be fitted fails the whole update.
			if (!getOtherResizingCellInsets(mask, feedbackRect)) {
				hasError = true;
				return;
			}

		} finally {
			// Runs on every exit from the try, including the early returns. Any failure drops the
			// neighbour results but keeps the source entry.
			if (hasError) {
				insetsSet = Sets.newHashSet();
				insetsSet.add(sourceResizingCellInsets);
				splitCellsSet = Sets.newHashSet();
			}
		}

		// Reached only on success, so a failing update leaves the tooltip null.
		toolTipText = resizeCellHandle.updateToolTip();
	}

	@Override
	public String getToolTipText() {
		return toolTipText;
	}

	/**
	 * Classifies each affected neighbour and stops at the first one that cannot be fitted. Entries
	 * added before that are discarded by the finally block in update().
	 */
	private boolean getOtherResizingCellInsets(SquaresGroup mask, Rectangle feedbackRect) {
		for (GridCell gridCell : currentUpdateState.getAffectedMasterCells(sourceGridCell)) {

			// The source may appear among its own neighbours when a shrinking side is included. It
			// already has an entry.
			if (gridCell == sourceGridCell) {
				continue;
			}
			final Object obj = computeInfo(gridCell, mask, feedbackRect.getCopy(), currentUpdateState.direction, editPartRegistry);
			// Null means this neighbour can neither be resized nor split.
			if (obj == null) {
				return false;
			}
			if (obj instanceof Insets) {
				Insets insets = (Insets) obj;
				// Empty insets, such as a neighbour directly next to the feedback area, are logged
				// as a warning but still added.
				if (insets.isEmpty()) {
					Logs.logWarning("Useless grid cell", WRUIPlugin.getDefault().getBundle());
				}
				insetsSet.add(new ResizingCellInsets(getCellEditPart(gridCell, editPartRegistry), insets));
			} else if (obj instanceof SplitEmptySimpleCellData) {
				splitCellsSet.add((SplitEmptySimpleCellData) obj);
			} else {
				throw new ClassCastException(new StringBuilder("Invalid object type ").append(obj).toString());
			}
		}

		return true;
	}

	/**
	 * Returns Insets when the cell can be resized, a SplitEmptySimpleCellData when an empty cell
	 * must be cut in two, or null when the resize cannot fit.
	 */
	private static Object computeInfo(final GridCell gridCell, final SquaresGroup mask, final Rectangle feedbackRect, final int direction, final Map<?, ?> editPartRegistry) {
		if (gridCell == null) {
			return null;
		}

		// Marks the cell's own squares in a fresh group from the same provider as the mask, so the
		// two share dimensions.
		final SquaresGroup squaresGroup = mask.getSquaresGroups().get();
		SquaresGroups.fillSquaresGroup(squaresGroup, gridCell);
		squaresGroup.setUnmodifiable();

		// Keeps the part of the cell that lies outside the resized source.
		final SquaresGroup squaresGroupAndMask = squaresGroup.getCopy().and(mask);
		// When validate() rejects that remainder, the cell cannot just be resized. Only an empty
		// cell of a plain grid is then allowed to split.
		if (!squaresGroupAndMask.validate()) {

			final GridType parentGridType = GridType.getParentGridType(gridCell.modelCell);
			if (parentGridType == GridType.GRID && gridCell.modelCell.isEmpty()) {
				Rectangle rect1 = new Rectangle();
				final Rectangle rect2 = new Rectangle();
				// The split needs exactly two separate runs in one row, for example an empty cell
				// whose middle is covered by the feedback.
				if (!getRectangles(squaresGroupAndMask, rect1, rect2)) {
					return null;
				}
				// The edit part is looked up by the model cell directly, unlike getCellEditPart's
				// resolution of nested grids.
				final AbstractCellEditPart<?> cellEditPart = (AbstractCellEditPart<?>) editPartRegistry.get(gridCell.modelCell);
				final SplitEmptySimpleCellData splitEmptySimpleCellData = new SplitEmptySimpleCellData(cellEditPart, rect1, rect2);

				return splitEmptySimpleCellData;
			}

			return null;
		}

		// Grid coordinates: x is the column, y is the row, and width and height are the spans.
		final Rectangle defaultRectangle = new Rectangle(gridCell.columnIndex, gridCell.rowIndex, gridCell.columnSpan, gridCell.rowSpan);
		final Squares.Rectangle dsr = new Squares.Rectangle(defaultRectangle.x, defaultRectangle.y, defaultRectangle.width, defaultRectangle.height);
		final Squares.Rectangle sr = squaresGroup.toRectangle(dsr, Squares.getDirectionByCode(direction));
		final Rectangle rect = new Rectangle(sr.x, sr.y, sr.width, sr.height);

		// The cell's overlap with the resized source decides whether it vanishes, shrinks or
		// grows.
		final Rectangle intersectedRect = rect.getCopy().intersect(feedbackRect);
		final Insets insets = new Insets();

		// A cell fully covered is collapsed by insets of minus its own span.
		if (intersectedRect.equals(rect)) {
			insets.left = 0;
			insets.top = 0;
			insets.bottom = -gridCell.rowSpan;
			insets.right = -gridCell.columnSpan;
		} else if (!intersectedRect.isEmpty()) {
			// Each side shrinks only when the overlap spans the whole of that edge. For a cell at
			// x 2 width 2 under feedback ending at column 3, the overlap at x 2 has width 1, so
			// left becomes -1.
			if (intersectedRect.y == rect.y && intersectedRect.width == rect.width) {
				insets.top = -Math.min(intersectedRect.height, rect.height);
			}
			if (intersectedRect.bottom() == rect.bottom() && intersectedRect.width == rect.width) {
				insets.bottom = -Math.min(intersectedRect.height, rect.height);
			}
			if (intersectedRect.x == rect.x && intersectedRect.height == rect.height) {
				insets.left = -Math.min(intersectedRect.width, rect.width);
			}
			if (intersectedRect.right() == rect.right() && intersectedRect.height == rect.height) {
				insets.right = -Math.min(intersectedRect.width, rect.width);
			}
			if (insets.top > 0 || insets.left > 0 || insets.bottom > 0 || insets.right > 0) {
				throw new RuntimeException(new StringBuilder("Unexpected expanding insets instead of a shrinking one : ").append(insets).toString());
			}
		} else {
			// With no overlap, each inset is the gap from the cell to the feedback on that side. A
			// cell two rows below the feedback gets top 2, so it grows up to meet it.
			insets.top = Math.max(rect.y - feedbackRect.bottom(), 0);
			insets.left = Math.max(rect.x - feedbackRect.right(), 0);
			insets.bottom = Math.max(feedbackRect.y - rect.bottom(), 0);
			insets.right = Math.max(feedbackRect.x - rect.right(), 0);
			if (insets.top < 0 || insets.left < 0 || insets.bottom < 0 || insets.right < 0) {
				throw new RuntimeException(new StringBuilder("Unexpected shrinking insets instead of an expanding one : ").append(insets).toString());
			}
			// A cell that grows vertically must lie within the feedback's column range, and one
			// that grows horizontally within its row range. Otherwise its new shape would overlap
			// other cells, and null is returned.
			if (insets.top > 0 || insets.bottom > 0) {
				if (rect.x < feedbackRect.x || rect.right() > feedbackRect.right()) {
					return null;
				}
			} 
			if (insets.left > 0 || insets.right > 0) {
				if (rect.y < feedbackRect.y || rect.bottom() > feedbackRect.bottom()) {
					return null;
				}
			}
		}

		return insets;
	}

	/**
	 * Fills rect1 and rect2 with the two runs of set squares and returns true only when every set
	 * square lies in a single row made of exactly two runs.
	 */
	private static final boolean getRectangles(SquaresGroup squaresGroupAndMask, Rectangle rect1, Rectangle rect2) {

		boolean done = false;
		final SquaresGroups squaresGroups = squaresGroupAndMask.getSquaresGroups();
		final SquaresGroup sg1 = squaresGroups.get();
		final SquaresGroup sg2 = squaresGroups.get();

		for (int row = 0; row < squaresGroupAndMask.rowCount; row++) {
			int rowCode = squaresGroupAndMask.getRowCode(row);
			// Empty rows are skipped, so a second row with set squares returns false through the
			// done flag.
			if (rowCode == 0) {
				continue;
			}
			if (done) {
				return false;
			}

			SquaresGroup sg = null;
			boolean fillingState = false;

			for (int column = 0; column < squaresGroupAndMask.columnCount; column++) {
				final boolean square = squaresGroupAndMask.has(row, column);

				// A run starts on each move from an unset square to a set one. The first run fills
				// sg1 and the second fills sg2.
				if (!fillingState && square) {
					if (sg == null) {
						sg = sg1;
					} else {
						// A third run arrives while sg is already sg2, so it fails.
						if (sg != sg1) {
							return false;
						}
						sg.setUnmodifiable();
						sg = sg2;
					}
					fillingState = true;
				} else if (fillingState && !square) {
					fillingState = false;
				}

				if (fillingState) {
					sg.set(row, column, true);
				}
			}
			// A row with only one run ends on sg1 and fails, because a split needs two parts.
			if (sg != sg2) {
				return false;
			}
			sg.setUnmodifiable();
			done = true;
		}

		// Both parts must hold squares before they are converted to rectangles. The checkState
		// calls below restate this for the rectangles.
		if (sg1.isEmpty() || sg2.isEmpty()) {
			return false;
		}

		final Squares.Rectangle sr1 = sg1.toRectangle();
		final Squares.Rectangle sr2 = sg2.toRectangle();

		rect1.setBounds(new Rectangle(sr1.x, sr1.y, sr1.width, sr1.height));
		rect2.setBounds(new Rectangle(sr2.x, sr2.y, sr2.width, sr2.height));

		Preconditions.checkState(!rect1.isEmpty());
		Preconditions.checkState(!rect2.isEmpty());

		return true;
	}

	/**
	 * Finds the edit part that shows a grid cell. It returns null for a null cell, a null model or
	 * a cell whose parent grid type is CELL.
	 */
	static AbstractCellEditPart<?> getCellEditPart(final GridCell foundCell, final Map<?, ?> editPartRegistry) {
		if (foundCell == null || foundCell.modelCell == null) {
			return null;
		}

		if (GridType.CELL == GridType.getParentGridType(foundCell.modelCell)) {
			return null;
		}

		Object model = foundCell.modelCell;
		// When the cell holds a single nested grid, the registry key is that grid for a GRID type
		// or its core cell for a CELL type.
		IGrid grid = GridHelper.getSingleGrid(foundCell.modelCell, false);
		if (grid != null) {
			final GridType gridType = GridType.getType(grid);
			if (GridType.GRID == gridType) {
				model = grid;
			} else if (GridType.CELL == gridType) {
				model = GridType.getCoreCell(grid);
			}
		}

		AbstractCellEditPart<?> cellEditPart = (AbstractCellEditPart<?>) editPartRegistry.get(model);
		// Falls back to the model cell itself when nothing is registered for the nested key.
		if (cellEditPart == null) {
			cellEditPart = (AbstractCellEditPart<?>) editPartRegistry.get(foundCell.modelCell);
		}
		return cellEditPart;
	}
}
