/*
 * Edit part for one cell of a grid layout. Its model is either a cell or a grid whose parent is a
 * cell, and it maps that model to a GridCell. It then places its figure in the parent
 * GridRootEditPart by column and row index, scaled by the configured column width and row height.
 * Column width is read from the configuration at construction, and row height each time setModel
 * runs. The cell paints a translucent highlight when all of its rows lie inside the row selection,
 * and it lazily caches its GridCell and the squares it covers.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.grsys.converter.Squares;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;
import com.cyderex.ide.ui.grid.grsys.views.RowsSelectionManager;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPolicy;
import org.eclipse.swt.graphics.Color;

public abstract class AbstractCellEditPart<F extends AbstractCellEditPart.ICellFigure<?>> extends GridItemEditPart<IWebMLElement, F> {

	/**
	 * Figure of a cell; it gives back its edit part and the padding used around its graph.
	 */
	public static interface ICellFigure<ET extends AbstractCellEditPart<?>> extends IFigure {

		ET getCellEditPart();
		int getGraphPadding();
		int CONTENT_GRAPH_PADDING = 4;
		Color COLOR = ColorConstants.white;

	}

	public final CellEditPartType type;
	private final PlacingEditPolicy placingEditPolicy = new PlacingEditPolicy();
	/**
	 * Cached by getMyGridCell; it stays null until a lookup succeeds.
	 */
	private GridCell myGridCell;
	private Squares.SquaresGroups.SquaresGroup usedSquaresGroup;

	final int defaultColumnWidth;

	/**
	 * Boxed and null until setModel runs, so getCurrentRowHeight and computeCellConstraint need
	 * setModel to have been called first.
	 */
	private Integer rowHeight;

	public final GrSysViewPageConfiguration configuration;

	AbstractCellEditPart( final CellEditPartType type, final GrSysViewPageConfiguration configuration) {
		this.type = type;
		this.configuration = configuration;

		defaultColumnWidth = configuration.getCurrentColumnWidth();

	}

	/**
	 * Built once from the configured row count and the parent's column count, filled with the
	 * squares this cell covers, then locked against change. It throws IllegalStateException when
	 * the cell's parent grid is not of GRID type.
	 */
	final Squares.SquaresGroups.SquaresGroup getUsedSquaresGroup() {
		if ( usedSquaresGroup == null) {

			Squares squareProvider = new Squares( getConfiguration() .getRowCount(), getParent().columnCount);
			usedSquaresGroup = squareProvider.squaresGroups.get();

			GridCell myGridCell = getMyGridCell();
			Preconditions.checkState( GridType.GRID == GridType.getParentGridType( myGridCell.modelCell));

			usedSquaresGroup = squareProvider.squaresGroups.get();
			Squares.SquaresGroups.fillSquaresGroup( usedSquaresGroup, myGridCell);
			usedSquaresGroup.setUnmodifiable();

		}
		return usedSquaresGroup;
	}

	public final boolean isEmpty() {
		List<?> children = getChildren();
		if ( children == null || children.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * For a cell inside a nested grid of CELL type, the element three parent levels up replaces
	 * it, unless that element is a custom location. A null cell returns null without caching;
	 * otherwise a failed lookup throws NullPointerException naming the model cell.
	 */
	public final GridCell getMyGridCell() {
		if ( myGridCell == null) {

			ICell cell = getModelCell();
			if ( GridType.CELL == GridType.getParentGridType( cell)) {
				IMFElement e = cell.getParentElement().getParentElement().getParentElement();
				if ( e instanceof ICustomLocation == false) {
					cell = (ICell) e;
				}
			}
			if ( cell == null) {
				return null;
			}

			myGridCell = (GridCell) getGridHelper().getGridItem( cell);

		}

		Preconditions.checkNotNull( myGridCell, "Invalid cell %s", getModelCell());
		return myGridCell;
	}

	/**
	 * A grid model stands for the cell that holds it; any model other than a cell, a grid or null
	 * throws.
	 */
	public final ICell getModelCell() {
		Object model = getModel();
		if ( model instanceof IGrid) {
			return (ICell) ((IGrid) model).getParentElement();
		} else if ( model instanceof ICell) {
			return (ICell) model;
		} else if (model == null) {
			return null;
		} else {
			throw new RuntimeException( "Invalid model " + model);
		}
	}

	@Override
	protected void createEditPolicies() {
		EditPolicy componentRoleEditPolicy = createComponentRoleEditPolicy();
		if ( componentRoleEditPolicy != null) {
			installEditPolicy( EditPolicy.COMPONENT_ROLE, componentRoleEditPolicy);
		}
		installEditPolicy( EditPolicy.SELECTION_FEEDBACK_ROLE, placingEditPolicy);
		installEditPolicy( EditPolicy.LAYOUT_ROLE, new GridLayoutRoleEditPolicy());

	}

	abstract EditPolicy createComponentRoleEditPolicy();

	final PlacingEditPolicy getPlacingEditPolicy() {
		return placingEditPolicy;
	}

	/**
	 * Content fills the whole cell, so only the cell's size is kept and its location is zeroed.
	 */
	Object computeContentCellConstraint(AbstractCellContentEditPart<? extends IWebMLElement, ? extends IFigure> cellContentEditPart) {
		Rectangle constraint = computeCellConstraint();
		constraint.setLocation( 0, 0); // relative
		return constraint;
	}

	/**
	 * Compute a cell constraint that takes into account possible additional containers
	 */
	protected final Rectangle computeCellConstraint() {
				
		// The rectangle starts one column left and one row above the origin with zero size, so a
		// cell the helper cannot find is placed outside the grid.
		Rectangle constraint = new Rectangle(- defaultColumnWidth, -rowHeight, 0, 0);
		IGrid gridRootElement = getGridRootEditPart().getGrid();
		ICell cell = getModelCell();
		IGrid parentGrid = (IGrid) cell.getParentElement().getParentElement();
		GridType parentGridType = GridType.getType( parentGrid);
		// A cell inside a nested grid of CELL type is measured by the outer cell that holds that
		// grid.
		if ( gridRootElement != parentGrid && GridType.CELL == parentGridType) {
			cell = (ICell) parentGrid.getParentElement();
		}
		
		GridCell gridItem = (GridCell) getGridHelper().getGridItem( cell);
		
		if ( gridItem != null) {

			// Example with column width 100 and row height 20: column 2, row 3 and span 2 by 1
			// give x 200, y 60, width 201 and height 21, one pixel more than the spanned size.
			constraint.x = defaultColumnWidth * gridItem.columnIndex;
			constraint.y = rowHeight * gridItem.rowIndex;
			constraint.width = defaultColumnWidth * gridItem.columnSpan + 1;
			constraint.height = rowHeight * gridItem.rowSpan + 1;

		} 
		return constraint;
	}
	
	protected Rectangle computeConstraint() {
		
		return computeCellConstraint();
		
	}

	@Override
	public final void setModel(Object model) {
		// Other models are rejected with IllegalArgumentException; the row height is taken before
		// the model is stored.
		Preconditions.checkArgument( model instanceof ICell || model instanceof IGrid);
		rowHeight = configuration.getCurrentRowHeight();

		super.setModel( model);
	}

	public final int getCurrentRowHeight() {
		return rowHeight;
	}

	@Override
	public final GridRootEditPart getParent() {
		return (GridRootEditPart) super.getParent();
	}

	@Override
	protected final void refreshVisuals() {
		Rectangle constraint = computeConstraint();
		getParent().setLayoutConstraint( this, getFigure(), constraint);
	}

	protected final void paintBackground(Graphics graphics, ICellFigure<? extends AbstractCellEditPart<?>> cellFigure) {
		try {

			GridCell myGridCell = getMyGridCell();
			if ( myGridCell == null) {
				return;
			}

			// Example: row index 2 with span 3 covers rows 2 to 4. That counts as selected for a
			// selection of rows 1 to 4, but not for rows 3 to 5.
			int startingRowIndex = myGridCell.rowIndex;
			int endingRowIndex = startingRowIndex + myGridCell.rowSpan - 1;

			RowsSelectionManager rowsSelectionManager = getParent().getRowsSelectionManager();
			Preconditions.checkNotNull( rowsSelectionManager);
			boolean isSelected = startingRowIndex >= rowsSelectionManager.getStartingRowIndex() && endingRowIndex <= rowsSelectionManager.getEndingRowIndex();
			if ( !isSelected) {
				return;
			}

			// The fill uses alpha 200 in the content figure colour. Graphics state is saved first
			// so these settings do not carry into later painting.
			graphics.pushState();
			try {
				graphics.setAlpha( 200);
				graphics.setBackgroundColor( CellContentEditPart.CellContentFigure.FG_COLOR);
				graphics.setForegroundColor( graphics.getBackgroundColor());
				graphics.fillRectangle( cellFigure.getBounds());
			} finally {
				graphics.restoreState();
				graphics.popState();
			}

		} catch ( Throwable t) {
			// Any failure is logged to the plugin's bundle and swallowed, so painting of other
			// figures goes on.
			Logs.logError( t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}

	}

}
