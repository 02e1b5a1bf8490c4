/*
 * Graphical edit part for a screen: a white freeform layer holding a two-column grid pane, with no
 * child parts. A panel-like screen gets its own GridHelper, which descendant parts find by asking
 * their parents.
 */
package com.cyderex.ide.ui.grid.mobile.editparts;

import com.google.common.collect.Lists;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IScreen;

import java.util.List;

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

final class ScreenEditPart
extends GridItemEditPart<IScreen, ScreenEditPart.ScreenFigure>
{
	
	public ScreenEditPart()
	{
	}
	
	@Override
	protected ScreenFigure doCreateFigure()
	{
		return new ScreenFigure();
	}
	public IFigure getContentPane()
	{
		// Children added through GEF land in the grid pane, so they are arranged in two columns
		// with 6-pixel margins and 2-pixel gaps.
		return getFigure().getContentPane();
	}
	@Override
	protected List<?> getModelChildren()
	{
		// A new empty list is returned each time, so no child edit parts are created.
		return Lists.newArrayList();
	}
	@Override
	protected final void createEditPolicies()
	{
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy());
	    // Null leaves no policy installed in the selection-feedback role.
	    installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, null);
	}
	private GridHelper gridHelper;
	@Override
	public void setModel(Object model)
	{
		super.setModel(model);
		// A repeated call with the same model still passes the base check, and the helper is
		// replaced with a new one.
		if (model instanceof IGenericPanelLike)
			gridHelper = new GridHelper((IGenericPanelLike)model);
	}
	/**
	 * Overrides the parent walk: it returns this part's own helper, or null when the screen was
	 * not panel-like.
	 */
	public GridHelper getGridHelper() {
		return gridHelper;
	}
	@Override
	public void setParent(EditPart parent)
	{
		super.setParent(parent);
	}
	
	static final class ScreenFigure
	extends FreeformLayer
	{

		private IFigure contentPane;
		
		public ScreenFigure()
		{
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
			// A width and height of -1 make the layout use the pane's preferred size, with the
			// pane 10 pixels in from the top-left.
			add(contentPane, new Rectangle(10, 10, -1, -1));
		}
		public IFigure getContentPane()
		{
			return contentPane;
		}
		
	}

}
