/*
 * Builds the feedback and the command for dropping elements into a cell that holds a grid. The
 * constructor maps the pointer location to a column and row index, draws a translucent rounded
 * rectangle over the target cell's area with a Move tooltip, and then builds the move command from
 * the dropped elements. createCommand puts new elements first, then existing ones grouped by
 * source cell in row-major order, and wraps them in a MoveIntoGridContainerCommand.
 * hasSamePlacingZone compares the stored column and row index.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.commands.CommandCreationResult;
import com.cyderex.ide.ui.grid.grsys.commands.MoveIntoGridContainerCommand;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Control;

public class PlaceIntoGridContainerFeedback
		extends
			AbstractPlacingFeedback {

	private final String toolTipText;
	private final Point textExt;
	/**
	 * Column (x) and row (y) index under the pointer, used only by hasSamePlacingZone.
	 */
	private final Point currentCellCoordinates;

	public PlaceIntoGridContainerFeedback(
			final AbstractCellEditPart<?> cellEditPart,
			final PlacingEditPolicy.PlacingLocationInfo placingLocationInfo,
			final IFigure feedbackLayer,
			final AbstractCellEditPart<?> targetCellEditPart) {
		super();
		Preconditions.checkNotNull(cellEditPart);
		// The dragged-over part must be a cell with one grid.
		Preconditions.checkArgument(cellEditPart.type == CellEditPartType.CELL_WITH_ONE_GRID);
		Preconditions.checkNotNull(placingLocationInfo);
		Preconditions.checkNotNull(feedbackLayer);
		final MFScrollingGraphicalViewer viewer = targetCellEditPart
				.getViewer();
		final Control ctrl = viewer.getControl();
		final GridCell myGridCell = targetCellEditPart.getMyGridCell();
		final int defaultColumnWidth = cellEditPart.defaultColumnWidth;
		final int defaultRowHeight = cellEditPart.getCurrentRowHeight();

		this.currentCellCoordinates = placingLocationInfo.location.getCopy();// current location
		// bring current location to the cell coordinates
		cellEditPart.getFigure().translateToRelative(
				this.currentCellCoordinates);
		// Subtracts the 10-pixel grid origin, then divides by the cell size. For example, a
		// relative point (135, 55) with 50 × 20 cells gives (125/50, 45/20) = (2, 2). Integer
		// division truncates, so offsets within the first cell give 0.
		this.currentCellCoordinates.x -= 10;
		this.currentCellCoordinates.y -= 10;
		this.currentCellCoordinates.x /= defaultColumnWidth;
		this.currentCellCoordinates.y /= defaultRowHeight;

		final Dimension cornerFooFigureFromContainer = CellContentEditPart.CellContentFigure.CORNER_DIM
				.getCopy();
		// Area of the target cell in its grid, measured from the same 10-pixel origin. For
		// example, column 1, row 0, span 2 × 1 with 50 × 20 cells gives (60, 10, 100, 20).
		final Rectangle fooRectangleFromContainer = new Rectangle(10
				+ myGridCell.columnIndex * defaultColumnWidth, 10
				+ myGridCell.rowIndex * defaultRowHeight, myGridCell.columnSpan
				* defaultColumnWidth, myGridCell.rowSpan * defaultRowHeight);
		// Insets the area by 8 on each side and by one more pixel in width and height, so the
		// example becomes (68, 18, 83, 3).
		fooRectangleFromContainer.shrink(8, 8);
		fooRectangleFromContainer.width--;
		fooRectangleFromContainer.height--;

		// Converts from the target cell's coordinates to absolute coordinates and then into the
		// feedback layer, where the figure paints it.
		targetCellEditPart.getFigure().translateToAbsolute(
				fooRectangleFromContainer);
		feedbackLayer.translateToRelative(fooRectangleFromContainer);

		final RectangleFigure fFeedback = new RectangleFigure() {

			@Override
			public void paintFigure(final Graphics graphics) {
				// The ghost alpha is set before painting so the rounded rectangle is drawn
				// translucent; the tooltip is drawn only once isReady reports true.
				graphics.setAlpha(EditPolicyUtility.GHOST_ALPHA);
				super.paintFigure(graphics);
				graphics.fillRoundRectangle(fooRectangleFromContainer,
						cornerFooFigureFromContainer.width,
						cornerFooFigureFromContainer.height);
				if (PlaceIntoGridContainerFeedback.this.isReady())
					EditPolicyUtility.showToolTipFigure(this,
							PlaceIntoGridContainerFeedback.this.toolTipText,
							PlaceIntoGridContainerFeedback.this.textExt, ctrl,
							graphics, viewer);
			}
		};

		// The figure spans the whole feedback layer with fill and outline off, so only the rounded
		// rectangle and the tooltip painted above appear.
		fFeedback.setBounds(feedbackLayer.getBounds().getCopy());
		fFeedback.setFill(false);
		fFeedback.setOutline(false);

		EditPolicyUtility.makeGhostShape(fFeedback);

		setFigure(fFeedback);
		// The tooltip text is Move when placement is available and null otherwise; its extent is
		// measured against the viewer control.
		this.toolTipText = isAvailable() ? "Move" : null;
		this.textExt = EditPolicyUtility.computeToolTipTextExtension(
				this.toolTipText, ctrl);
		// The elements being placed are derived from the location info and the target cell, and
		// the resulting command is stored for the caller.
		final List<?> input = SortContainerContentsFeedback.computeInput(
				placingLocationInfo, targetCellEditPart.getModelCell());
		setCommandCreationResult(createCommand(input, targetCellEditPart));
	}

	private CommandCreationResult createCommand(final List<?> input,
			final AbstractCellEditPart<?> targetCellEditPart) {
		// Returns null, meaning no command, when placement is unavailable, the target has no grid
		// cell or model cell, the input is empty, or any dropped edit part lacks a cell or an
		// element model.
		if (!isAvailable()) {
			return null;
		}
		Preconditions.checkNotNull(targetCellEditPart);

		final GridCell myCell = targetCellEditPart.getMyGridCell();
		if (myCell == null) {
			return null;
		}
		final ICell targetCell = myCell.modelCell;
		if (targetCell == null) {
			return null;
		}
		final Grid parentGrid = myCell.parentGrid;
		final GridHelper gridHelper = myCell.gridHelper;
		Preconditions.checkNotNull(parentGrid);
		Preconditions.checkNotNull(gridHelper);

		Preconditions.checkNotNull(input);
		if (input.isEmpty()) {
			return null;
		}
		final Map<ICell, List<IMFElement>> map = Maps.newHashMap();
		final List<IMFElement> newElements = Lists.newArrayList();
		final Map<ICell, Integer> codes = Maps.newHashMap();
		for (Object obj : input) {
			// Edit parts stand for elements already in a cell; the cell comes from a cell part
			// directly or from the parent of a cell content part.
			if (obj instanceof EditPart) {
				final EditPart editPart = (EditPart) obj;
				AbstractCellEditPart<?> cellEditPart = null;
				if (editPart instanceof AbstractCellEditPart<?>) {
					cellEditPart = (AbstractCellEditPart<?>) editPart;
				} else if (editPart instanceof AbstractCellContentEditPart<?, ?>) {
					final AbstractCellContentEditPart<?, ?> contentEditPart = (AbstractCellContentEditPart<?, ?>) editPart;
					cellEditPart = contentEditPart.getParent();
				}
				final ICell cell = cellEditPart != null ? cellEditPart
						.getModelCell() : null;
				if (cell == null) {
					return null;
				}
				obj = editPart.getModel();
				// A dropped grid is moved through its parent element.
				if (obj instanceof IGrid) {
					obj = ((IGrid) obj).getParentElement();
				}

				if (!(obj instanceof IMFElement)) {
					Logs.logWarning(obj + " is not an instance of  "
							+ IMFElement.class, WRUIPlugin.getDefault()
							.getBundle());
					return null;
				}
				final IMFElement elementToMove = (IMFElement) obj;
				List<IMFElement> list = map.get(cell);
				if (list == null) {
					list = Lists.newArrayList();
					map.put(cell, list);
				}
				// The same element may appear only once per source cell; a repeat throws
				// IllegalStateException.
				Preconditions.checkState(!list.contains(elementToMove));
				list.add(elementToMove);

				final GridCell gridCell = (GridCell) gridHelper.getGridItem(cell);
				// Row-major sort key of the source cell: with 12 columns, row 2, column 3 gives 2
				// × 12 + 3 = 27.
				final int code = gridCell.rowIndex * parentGrid.columnCount
						+ gridCell.columnIndex;
				codes.put(cell, code);

			} else if (obj instanceof IMFElement) {
				final IMFElement newElement = (IMFElement) obj;
				// Raw elements are new ones not yet attached to a model root; null entries are
				// skipped and any other object throws.
				Preconditions.checkState(newElement.getRootElement() == null);
				newElements.add(newElement);
			} else {
				if (obj != null) {
					throw new RuntimeException("Unexpected element " + obj);
				}
			}
		}
		// New elements go first, then existing ones cell by cell in ascending row-major order.
		final List<IMFElement> elementsToMove = Lists.newArrayList(newElements);
		final List<ICell> cells = Lists.newArrayList(map.keySet());
		Collections.sort(cells, new Comparator<ICell>() {

			public int compare(final ICell o1, final ICell o2) {
				return (codes.get(o1)).intValue() - (codes.get(o2)).intValue();
			}

		});
		for (final ICell cell : cells) {
			final List<IMFElement> children = map.get(cell);
			if (children == null || children.isEmpty()) {
				continue;
			}
			Collections.sort(children, new Comparator<IMFElement>() {

				public int compare(final IMFElement o1, final IMFElement o2) {
					final int index1 = children.indexOf(o1);
					final int index2 = children.indexOf(o2);
					return index1 - index2;
				}

			});
			elementsToMove.addAll(children);
		}

		// Dropping a cell into itself yields a result that hides the feedback instead of a
		// command.
		if (elementsToMove.contains(targetCell)
				|| elementsToMove.contains(targetCellEditPart.getModelCell())) {
			// Cannot add a cell to itself
			return CommandCreationResult.DEFAULT_HIDE_FEEDBACK;
		}

		final Command command = new MoveIntoGridContainerCommand(elementsToMove,
				targetCell, targetCellEditPart.configuration);
		return CommandCreationResult.get(command);
	}

	/**
	 * Two feedbacks share a zone when both are of this type and map the pointer to the same column
	 * and row index.
	 */
	public boolean hasSamePlacingZone(final IPlacingFeedback other) {
		if (!(other instanceof PlaceIntoGridContainerFeedback)) {
			return false;
		}
		return Objects.equal(this.currentCellCoordinates,
				((PlaceIntoGridContainerFeedback) other).currentCellCoordinates);
	}

	@Override
	protected String getDescription() {
		return "placing into grid";
	}

}
