/*
 * Root edit part for a grid-based layout. Its model is a grid, a cell inside a grid of CELL type,
 * a master container or a toolbar, and its children are the grid's items followed by any custom
 * locations of the page. setModel resolves the grid and its type, and setGridHelper must then be
 * called once before children are computed. refreshVisuals sizes the root figure from column
 * width, column count and row height. The part also computes the free squares group, installs the
 * placing and row selection edit policies, and supplies a snapping helper when the viewer's grid
 * is enabled.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.UnexecutableDeleteComponentEditPolicy;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.core.grid.grsys.converter.Squares;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ICustomLocationContainer;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.grid.grsys.views.RowsSelectionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.CompoundSnapToHelper;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.SnapToGeometry;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.SnapToGuides;
import org.eclipse.gef.SnapToHelper;
import org.eclipse.gef.rulers.RulerProvider;

final public class GridRootEditPart
		extends
			GridItemEditPart<IWebMLElement, GridRootEditPart.GridRootFigure> {

	/**
	 * Set once through setGridHelper; getModelChildren and refreshVisuals read it through
	 * getGridHelper.
	 */
	private GridHelper gridHelper;
	/**
	 * Resolved by setModel: the model itself when it is a grid, the parent grid when it is a cell,
	 * otherwise null.
	 */
	private IGrid grid;
	private GridType gridType;
	final int columnCount;
	public final int columnWidth;
	public final int rowHeight;
	private final RowsSelectionManager fRowsSelectionManager;
	/**
	 * Built lazily by getFreeSquaresGroup and then made unmodifiable; later calls return the same
	 * instance.
	 */
	private Squares.SquaresGroups.SquaresGroup freeSquaresGroup;
	/**
	 * Custom locations of the page held by the grid helper, or null when that page is not a custom
	 * location container; they are appended after the grid children.
	 */
	private Collection<ICustomLocation> customLocations;

	GridRootEditPart(final int columnCount, final int columnWidth,
			final int rowHeight,
			final RowsSelectionManager rowsSelectionManager) {
		this.columnCount = columnCount;
		// The count must be positive because it sizes the squares grid and multiplies the default
		// figure width; zero or less throws IllegalArgumentException.
		Preconditions.checkArgument(columnCount > 0);
		this.fRowsSelectionManager = rowsSelectionManager;
		Preconditions.checkNotNull(rowsSelectionManager);
		this.columnWidth = columnWidth;
		this.rowHeight = rowHeight;
	}

	/**
	 * Starts from the squares group of a fresh rowCount × columnCount provider and ORs in the
	 * squares covered by every empty CellEditPart child, so the result combines the base group
	 * with the squares of empty cells.
	 */
	final Squares.SquaresGroups.SquaresGroup getFreeSquaresGroup() {
		if (this.freeSquaresGroup == null) {
			final Squares squareProvider = new Squares(getConfiguration()
					.getRowCount(), this.columnCount);
			this.freeSquaresGroup = squareProvider.squaresGroups.get();

			// collects the squares used by the empty cells
			final List<?> children = getChildren();
			if (children != null) {
				for (final Object child : children) {
					if (child instanceof CustomLocationHiddenEditPart) {
						// ignore custom location overlay rectangles
						continue;
					}
					// Every child other than a custom location overlay is taken to be a cell edit
					// part; any other child type would fail this cast.
					@SuppressWarnings("unchecked") final AbstractCellEditPart<?> cellEditPart = (AbstractCellEditPart<?>) child;

					if (cellEditPart instanceof CellEditPart
							&& cellEditPart.isEmpty()) {
						this.freeSquaresGroup
								.or(cellEditPart.getUsedSquaresGroup());
					}
				}
			}
			// Locks the group so callers sharing the cached instance cannot change it.
			this.freeSquaresGroup.setUnmodifiable();
		}
		return this.freeSquaresGroup;
	}

	public RowsSelectionManager getRowsSelectionManager() {
		return this.fRowsSelectionManager;
	}

	@Override
	GridRootFigure doCreateFigure() {
		return new GridRootFigure(this.fRowsSelectionManager);
	}

	@Override
	protected final void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE,
				new UnexecutableDeleteComponentEditPolicy() );
		installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE,
				new RedirectingPlacingEditPolicy() );
		installEditPolicy(EditPolicy.LAYOUT_ROLE,
				new GridLayoutRoleEditPolicy() );
		installEditPolicy(RowsEditPolicy.ID, new RowsEditPolicy() );
		final IMFElement model = getModel();
		// Row selection is installed for every model except a cell whose parent grid is of CELL
		// type.
		if (!(model instanceof ICell)
				|| GridType.CELL != GridType.getParentGridType((ICell) model))
			installEditPolicy(SelectionRowsEditPolicy.ID,
					new SelectionRowsEditPolicy(this.fRowsSelectionManager) );
	}

	/**
	 * Collects snapping strategies in priority order: guides when rulers are visible, geometry
	 * when geometry snapping is enabled, and always the grid last. CompoundSnapToHelper consults
	 * them in that order.
	 */
	private final static SnapToHelper createSnapToHelper(
			final EditPartViewer viewer, final GraphicalEditPart container) {
		final List<SnapToHelper> snapStrategies = new ArrayList<SnapToHelper>();
		if (Boolean.TRUE.equals(
				viewer.getProperty(RulerProvider.PROPERTY_RULER_VISIBILITY) ))
			snapStrategies.add(new SnapToGuides(container) );
		if (Boolean.TRUE.equals(viewer
				.getProperty(SnapToGeometry.PROPERTY_SNAP_ENABLED) ))
			snapStrategies.add(new SnapToGeometry(container) );
		snapStrategies.add(new SnapToGrid(container) );
		final SnapToHelper ss[] = new SnapToHelper[snapStrategies.size()];
		for (int i = 0; i < snapStrategies.size(); i++)
			ss[i] = snapStrategies.get(i);
		return new CompoundSnapToHelper(ss);
	}

	@Override
	public Object getAdapter(final Class key) {
		// A snap helper is offered only when the viewer exists and its grid property is TRUE;
		// otherwise the request falls back to the superclass.
		if (key == SnapToHelper.class
				&& getViewer() != null
				&& Boolean.TRUE.equals(getViewer()
						.getProperty(SnapToGrid.PROPERTY_GRID_ENABLED) ))
			return createSnapToHelper(getViewer(), this);
		return super.getAdapter(key);
	}

	@Override
	public void setModel(final Object model) {
		// Clears the previous grid first so that a new model never keeps a stale grid or type.
		this.grid = null;
		this.gridType = null;
		super.setModel(model);
		if (model != null)
			if (model instanceof IGrid) {
				this.grid = (IGrid) model;
				this.gridType = GridType.getType(this.grid);
			} else if (model instanceof ICell) {
				// A cell model stands for the grid that contains it, which must be of CELL type or
				// setModel fails with IllegalStateException.
				grid = GridHelper.getParentGrid((ICell) model);
				gridType = GridType.getType(grid);
				Preconditions.checkState(GridType.CELL == gridType);
			} else {
				// Any model other than a grid or a cell must be a master container or a toolbar,
				// and such models have no grid.
				Preconditions.checkArgument(model instanceof IMasterContainer
						|| model instanceof IToolbar);
				this.grid = null;
				this.gridType = null;
			}
	}

	public GridType getGridType() {
		return this.gridType;
	}

	public IGrid getGrid() {
		return this.grid;
	}

	final void setGridHelper(final GridHelper gridHelper) {
		// May be called only once, and a second call throws IllegalStateException. A null helper
		// is stored and then rejected with NullPointerException.
		Preconditions.checkState(this.gridHelper == null);
		this.gridHelper = gridHelper;
		Preconditions.checkNotNull(gridHelper);

		if (this.gridHelper.genericPageLike instanceof ICustomLocationContainer)
			this.customLocations = ((ICustomLocationContainer) this.gridHelper.genericPageLike)
					.getCustomLocationList();
		else
			this.customLocations = null;
	}

	@Override
	public GridHelper getGridHelper() {
		return this.gridHelper;
	}

	@Override
	protected List<IWebMLElement> getModelChildren() {
		final List<IWebMLElement> modelChildren = Lists.newArrayList();
		// Grid children come first and custom locations after them, which fixes the order of child
		// edit parts. This requires setGridHelper to have been called.
		modelChildren.addAll(getGridHelper().getChildren(this.grid));
		if (this.customLocations != null && !this.customLocations.isEmpty())
			modelChildren.addAll(this.customLocations);
		return Collections.unmodifiableList(modelChildren);
	}

	@Override
	protected void refreshVisuals() {
		final IFigure figure = getFigure();
		if (figure != null) {
			// Default bounds start at (10, 10) with a width of columnWidth × columnCount, for
			// example 12 × 50 = 600, and a height of one row. These defaults are kept when there
			// is no grid.
			final Rectangle bounds = new Rectangle(10, 10, this.columnWidth
					* this.columnCount, this.rowHeight);
			if (this.grid != null) {
				final GridType gridType = GridType.getType(this.grid);
				if (GridType.CELL == gridType) {
					// For a cell-type grid, the bounds come from the constraint of the core cell's
					// children within the full row width, placed at the origin. Without a core
					// cell the defaults stay.
					final ICell coreCell = GridType.getCoreCell(grid);
					if (coreCell != null) {
						final Rectangle rect = ContainerStandardEditPart
								.calculateConstraint(
										ContainerStandardEditPart
												.computeModelChildren(
														getGridHelper(),
														coreCell),
										this.columnWidth * this.columnCount);
						bounds.x = 0;
						bounds.y = 0;
						bounds.width = rect.width;
						bounds.height = rect.height;
					}
				} else {
					// Other grids keep the default origin and width and take one row height per
					// model row, for example 5 rows × 20 = 100.
					final int rowCount = this.grid.getRowList().size();
					bounds.height = this.rowHeight * rowCount;
				}
			}
			figure.setBounds(bounds);
		}
	}

	/**
	 * Transparent layer for the root figure; its children are placed by the XY layout, and the
	 * layer repaints whenever the row selection changes.
	 */
	final static class GridRootFigure extends Layer {

		private final RowsSelectionManager fRowsSelectionManager;

		GridRootFigure(final RowsSelectionManager rowsSelectionManager) {
			// set the layout manager
			setLayoutManager(new GridRootLayoutManager());
			// figure informs that it does not paint its background
			setOpaque(false);
			setBackgroundColor(AbstractCellEditPart.ICellFigure.COLOR);
			this.fRowsSelectionManager = rowsSelectionManager;
			Preconditions.checkNotNull(rowsSelectionManager);
			this.fRowsSelectionManager
					.addSelectionListener(new RowsSelectionManager.ISelectionListener() {

						@Override
						public void selectionChanged(
								final RowsSelectionManager.SelectionChangedEvent event) {
							// Redraws the whole figure on every row selection change.
							repaint();
						}
					});
		}

		@Override
		public void paint(final Graphics graphics) {
			// Only the client area (the children) is painted, and the figure's own background and
			// border painting are skipped. The pushed state is restored even if painting throws.
			graphics.pushState();
			try {
				paintClientArea(graphics);
			} finally {
				graphics.popState();
			}
		}

	}

}
