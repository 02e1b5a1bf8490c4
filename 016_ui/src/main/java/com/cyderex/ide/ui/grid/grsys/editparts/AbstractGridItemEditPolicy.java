/*
 * Base for edit policies on grid items. When the host is set, it resolves the enclosing cell edit
 * part through a shared provider, keeps it together with the host in one pair, and then calls
 * hookHostSet for subclasses. getCellEditPart, getCellFigure and getGridItemEditParts all need the
 * host to be set first.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;

abstract class AbstractGridItemEditPolicy extends GraphicalEditPolicy {

	protected final Function<GraphicalEditPart, AbstractCellEditPart<?>> cellEditPartProvider = EditPolicyUtility.CELL_EDIT_PART_PROVIDER;

	private GridItemEditParts gridItemEditParts;

	public AbstractGridItemEditPolicy() {
		super();
		Preconditions.checkNotNull( cellEditPartProvider);
	}

	protected final AbstractCellEditPart<? extends AbstractCellEditPart.ICellFigure<?>> getCellEditPart() {
		return gridItemEditParts.cellEditPart;
	}

	public final GridItemEditParts getGridItemEditParts() {
		return gridItemEditParts;
	}

	@Override
	public final void setHost(EditPart host) {
		// The host may be set only once; a second call throws IllegalStateException.
		Preconditions.checkState( gridItemEditParts == null);
		super.setHost( host);
		// The host must be both a GraphicalEditPart and a GridItemEditPart, as both casts require.
		AbstractCellEditPart<? extends AbstractCellEditPart.ICellFigure<?>> cellEditPart = cellEditPartProvider.apply( (GraphicalEditPart) getHost());
		GridItemEditPart<?, IFigure> gridItemEditPart = (GridItemEditPart<?,IFigure>) getHost();
		gridItemEditParts = new GridItemEditParts( cellEditPart, gridItemEditPart);
		hookHostSet();
	}

	/**
	 * Called after the pair is built, so overrides can already reach the cell edit part.
	 */
	protected void hookHostSet() {

	}

	protected final IFigure getCellFigure() {
		return gridItemEditParts.cellEditPart.getFigure();
	}

	public static final class GridItemEditParts {
		public final AbstractCellEditPart<? extends AbstractCellEditPart.ICellFigure<?>> cellEditPart;
		public final GridItemEditPart<?, IFigure> gridItemEditPart;

		private GridItemEditParts(AbstractCellEditPart<? extends AbstractCellEditPart.ICellFigure<?>> cellEditPart, GridItemEditPart<?, IFigure> gridItemEditPart) {
			super();
			this.cellEditPart = cellEditPart;
			this.gridItemEditPart = gridItemEditPart;
			Preconditions.checkNotNull( cellEditPart);
			Preconditions.checkNotNull( gridItemEditPart);
		}
	}


}
