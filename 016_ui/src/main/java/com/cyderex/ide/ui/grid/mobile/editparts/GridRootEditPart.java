/*
 * Root graphical part of the mobile grid. It sizes an XY-layout layer from the column count,
 * column width and row height, and its children are the grid's elements from its GridHelper plus
 * any custom locations of the page. setModel resolves the grid from a grid, a cell or a master
 * container, and setGridHelper must run once before children are requested. When the viewer
 * enables its grid, getAdapter offers snapping.
 */
package com.cyderex.ide.ui.grid.mobile.editparts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.editors.UnexecutableDeleteComponentEditPolicy;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.XYLayout;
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

public final class GridRootEditPart
extends GridItemEditPart<IWebMLElement, GridRootEditPart.GridRootFigure> {
	private GridHelper gridHelper;

	private IGrid grid;

	final int columnCount;

	public final int columnWidth;

	public final int rowHeight;

	GridRootEditPart(int columnCount, int columnWidth, int rowHeight) {
		this.columnCount = columnCount;
		// Only the column count is checked; the width and height are taken as given.
		Preconditions.checkArgument(columnCount > 0);
		this.columnWidth = columnWidth;
		this.rowHeight = rowHeight;
	}

	@Override
	GridRootEditPart.GridRootFigure doCreateFigure() {
		return new GridRootFigure();
	}

	/*
	 * GEF methods
	 */
	@Override
	protected final void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE,
				new UnexecutableDeleteComponentEditPolicy());
	}

	private static final SnapToHelper createSnapToHelper(
			EditPartViewer viewer, GraphicalEditPart container) {
		List<SnapToHelper> snapStrategies = new ArrayList<SnapToHelper>();
		// Helpers are consulted in list order, so guides take precedence over geometry, and grid
		// snapping, which is always present, comes last.
		if (Boolean.TRUE.equals(viewer
				.getProperty(RulerProvider.PROPERTY_RULER_VISIBILITY)))
			snapStrategies.add(new SnapToGuides(container));
		if (Boolean.TRUE.equals(viewer
				.getProperty(SnapToGeometry.PROPERTY_SNAP_ENABLED)))
			snapStrategies.add(new SnapToGeometry(container));
		snapStrategies.add(new SnapToGrid(container));
		SnapToHelper ss[] = new SnapToHelper[snapStrategies.size()];
		for (int i = 0; i < snapStrategies.size(); i++)
			ss[i] = snapStrategies.get(i);
		return new CompoundSnapToHelper(ss);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object getAdapter(Class key) {
		// Snap helpers are offered only when the viewer's grid property is exactly Boolean.TRUE;
		// otherwise the base adapter lookup applies.
		if (key == SnapToHelper.class && getViewer() != null
				&& Boolean.TRUE.equals(getViewer().getProperty(
						SnapToGrid.PROPERTY_GRID_ENABLED))) {
			return createSnapToHelper(getViewer(), this);
		} else
			return super.getAdapter(key);
	}

	/*
	 * Model
	 */
	@Override
	public void setModel(Object model) {
		// The grid is cleared first, so a null model or a failed check never leaves the previous
		// grid behind.
		grid = null;
		super.setModel(model);
		if (model != null) {
			if (model instanceof IGrid) {
				grid = (IGrid) model;
			} else if (model instanceof ICell) {
				grid = GridHelper.getParentGrid((ICell) model);
			} else {
				// Any other non-null model must be a master container, which has no grid; anything
				// else throws IllegalArgumentException.
				Preconditions.checkArgument(model instanceof IMasterContainer);
				grid = null;
			}
		}
	}

	public IGrid getGrid() {
		return grid;
	}

	private Collection<ICustomLocation> customLocations;

	final void setGridHelper(GridHelper gridHelper) {
		// One-time setter: a second call throws IllegalStateException.
		Preconditions.checkState(this.gridHelper == null);
		this.gridHelper = gridHelper;
		Preconditions.checkNotNull(gridHelper);
		// Custom locations come only from generic pages; for other page-like owners the collection
		// stays null.
		if (this.gridHelper.genericPageLike instanceof IGenericPage)
			customLocations = ((IGenericPage) this.gridHelper.genericPageLike)
					.getCustomLocationList();
		else
			customLocations = null;
	}

	@Override
	public GridHelper getGridHelper() {
		return gridHelper;
	}

	@Override
	protected List<IWebMLElement> getModelChildren() {
		List<IWebMLElement> modelChildren = Lists.newArrayList();
		// Requires setGridHelper to have run, since the helper is read directly. The result lists
		// grid children first, then custom locations, and cannot be modified.
		modelChildren.addAll(getGridHelper().getChildren(grid));
		if (customLocations != null && !customLocations.isEmpty())
			modelChildren.addAll(customLocations);
		return Collections.unmodifiableList(modelChildren);
	}

	@Override
	protected void refreshVisuals() {
		IFigure figure = getFigure();
		if (figure != null) {
			Rectangle bounds = new Rectangle(0, 0,
					columnWidth * columnCount, rowHeight);
			if (grid != null) {
				int rowCount = grid.getRowList().size();
				// With no grid the figure is one row high. For example, 4 columns of 80 and 3 rows
				// of 40 give bounds of 320 by 120.
				bounds.height = rowHeight * rowCount;
			}
			figure.setBounds(bounds);
		}
	}

	static final class GridRootFigure extends Layer {

		GridRootFigure() {
			setLayoutManager(new XYLayout());
			// The layer is not opaque, so its white background is not painted and the viewer shows
			// through.
			setOpaque(false);
			setBackgroundColor(ColorConstants.white);
		}

	}

}
