/*
 * GEF edit policy for a GridRootEditPart that redirects placing requests landing below the grid's
 * last row to that row's cell. It finds the master cell at the last row, first column, and looks
 * up its edit part in the viewer registry. When there is none, it looks through the cell's single
 * subgrid: a GRID subgrid's own edit part, or a CELL subgrid's core-cell edit part. All other
 * requests, and any failure, fall back to the default target lookup.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;

final class RedirectingPlacingEditPolicy extends GraphicalEditPolicy
{

	@Override
	public void setHost(EditPart host)
	{
		super.setHost(host);
	}

	@Override
	public GridRootEditPart getHost()
	{
		return (GridRootEditPart) super.getHost();
	}

	@Override
	public EditPart getTargetEditPart(Request request)
	{
		// A null result means no redirect, so the superclass picks the target.
		AbstractCellEditPart<?> cellEditPart = getCellEditPar(request);
		if (cellEditPart != null)
			return cellEditPart;

		return super.getTargetEditPart(request);
	}

	private final AbstractCellEditPart<?> getCellEditPar(Request request)
	{

		try
		{
			// Requests that carry no placing location are never redirected.
			PlacingEditPolicy.PlacingLocationInfo placingLocationInfo = PlacingEditPolicy.getLocation(request);

			if (placingLocationInfo == null)
				return null;

			IMFElement model = getHost().getModel();
			if (!(model instanceof IGrid))
				return null;

			IGrid grid = (IGrid) model;

			List<IRow> rows = grid.getRowList();

			// The grid helper maps the model grid to its computed layout, in which spans resolve
			// to master cells.
			Grid myGrid = (Grid) getHost().getGridHelper().getGridItem(grid);

			GridCell lastGridCell = myGrid.getGridMasterCell(rows.size() - 1, 0);

			Map<?, ?> editPartRegistry = getHost().getViewer().getEditPartRegistry();
			AbstractCellEditPart<?> cellEditPart = (AbstractCellEditPart<?>) editPartRegistry.get(lastGridCell.modelCell);

			if (cellEditPart == null)
				cellEditPart = (AbstractCellEditPart<?>) editPartRegistry.get(lastGridCell.modelCell);

			if (cellEditPart == null)
			{
				IGrid subGrid = GridHelper.getSingleGrid(lastGridCell.modelCell);
				if (subGrid != null)
				{
					GridType gridType = GridType.getType(subGrid);
					if (GridType.GRID == gridType)
					{
						cellEditPart = (AbstractCellEditPart<?>) editPartRegistry.get(subGrid);

					}
					else
					if (GridType.CELL == gridType)
					{
						ICell coreCell = null;

						try
						{
							coreCell = GridType.getCoreCell(subGrid);
						}
						catch (Throwable e)
						{
							Logs.logError(e, "Core cell not found " + lastGridCell.modelCell, WRUIPlugin.getDefault().getBundle());
						}
						cellEditPart = (AbstractCellEditPart<?>) editPartRegistry.get(coreCell);
					}
				}

			}

			// Thrown only to reach the catch below, which logs the error and returns null, so the
			// request keeps its default target.
			if (cellEditPart == null)
			{
				throw new NullPointerException("Cell edit part not found for " + lastGridCell.modelCell);
			}

			AbstractCellEditPart.ICellFigure<?> cellFigure = (AbstractCellEditPart.ICellFigure<?>) cellEditPart.getFigure();

			Rectangle cellFigureBounds = cellFigure.getBounds().getCopy();
			// The bounds are made absolute so they can be compared with the request location in
			// the same coordinates.
			cellFigure.translateToAbsolute(cellFigureBounds);

			// Example: if the cell's absolute bottom is at y=300, a location at y=300 or above
			// keeps the default target, while y=310 redirects to this cell.
			if (placingLocationInfo.location.y <= cellFigureBounds.getBottom().y)
				return null;

			return cellEditPart;

		}
		catch (Throwable exception)
		{
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}

		return null;
	}

}
