/*
 * Edit part for the page at the root of the grid editor. It draws a white freeform layer whose
 * single inner figure holds children in a two-column grid. It also keeps a GridHelper for the page
 * model.
 */
package com.cyderex.ide.ui.grid.std.editparts;

import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.IGenericPanelLike;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;

final class PageEditPart extends GridItemEditPart {

	private GridHelper gridHelper;

	public PageEditPart() {
		super(false);
	}

	protected IFigure createFigure() {
		return new PageFigure();
	}

	/**
	 * Child figures go into the inner grid figure, not straight into the freeform layer.
	 */
	public IFigure getContentPane() {
		return ((PageFigure) getFigure()).getContentPane();
	}

	@Override
	protected final void createEditPolicies() {
		// Only the page layout policy handles drops here, and installing null clears any selection
		// feedback policy under that role.
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy());
		installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, null);
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new PageLayoutEditPolicy());
	}

	private static final class PageFigure extends FreeformLayer {

		private IFigure contentPane;

		public PageFigure() {
			setLayoutManager(new FreeformLayout());
			setOpaque(true);
			setBackgroundColor(ColorConstants.white);
			contentPane = new Figure();
			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 2;
			gridLayout.marginWidth = 6;
			gridLayout.marginHeight = 6;
			gridLayout.horizontalSpacing = 2;
			gridLayout.verticalSpacing = 2;
			contentPane.setLayoutManager(gridLayout);
			// A width and height of -1 let the freeform layout size the inner figure from its
			// preferred size, placed 10 pixels in from the top-left.
			add(contentPane, new Rectangle(10, 10, -1, -1));
		}

		public IFigure getContentPane() {
			return contentPane;
		}

	}

	@Override
	public void setModel(Object model) {
		super.setModel(model);
		// Models that are not IGenericPanelLike get no helper, so getGridHelper returns null for
		// them unless one was set earlier.
		if (model instanceof IGenericPanelLike) {
			this.gridHelper = new GridHelper((IGenericPanelLike)model);
		}
	}

	@Override
	public GridHelper getGridHelper() {
		return gridHelper;
	}

	@Override
	public void setParent(EditPart parent) {
		super.setParent(parent);
	}
	
	
}
