/*
 * Fallback edit part for mobile view elements whose public type has no dedicated edit part. It
 * shows a white freeform layer that holds a two-column grid pane, and it creates no child parts.
 * When its model is panel-like, it owns a GridHelper built from that model, and descendant parts
 * reach it through the parent chain.
 */
package com.cyderex.ide.ui.grid.mobile.editparts;

import com.google.common.collect.Lists;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IWebMLElement;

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

@Deprecated
final class FooEditPart
extends GridItemEditPart<IWebMLElement, FooEditPart.FooFigure>
{
	
	public FooEditPart()
	{
	}
	
	@Override
	protected FooFigure doCreateFigure()
	{
		return new FooFigure();
	}
	public IFigure getContentPane()
	{
		// Child figures go into the inner grid pane, not the freeform layer, so they are arranged
		// in the two-column layout.
		return getFigure().getContentPane();
	}
	@Override
	protected List<?> getModelChildren()
	{
		// This list is always empty, so GEF creates no child edit parts and the content pane gets
		// no children.
		return Lists.newArrayList();
	}
	@Override
	protected final void createEditPolicies()
	{
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy());
	    // Passing null leaves no policy installed in the selection-feedback role.
	    installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, null);
	}
	private GridHelper gridHelper;
	@Override
	public void setModel(Object model)
	{
		super.setModel(model);
		// This runs after the base check, which rejects a different model. For any other model
		// type the helper stays null, and getGridHelper returns null instead of asking the parent.
		if (model instanceof IGenericPanelLike)
			gridHelper = new GridHelper((IGenericPanelLike)model);
	}
	public GridHelper getGridHelper() {
		return gridHelper;
	}
	@Override
	public void setParent(EditPart parent)
	{
		super.setParent(parent);
	}
	
	static final class FooFigure
	extends FreeformLayer
	{

		private IFigure contentPane;
		
		public FooFigure()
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
			// A width and height of -1 let the freeform layout use the pane's preferred size,
			// placed at offset (10, 10).
			add(contentPane, new Rectangle(10, 10, -1, -1));
		}
		public IFigure getContentPane()
		{
			return contentPane;
		}
		
	}

}
