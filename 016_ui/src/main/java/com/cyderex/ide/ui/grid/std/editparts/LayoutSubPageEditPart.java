/*
 * Shows a sub-page as a white box with an icon label on top and a vertical content pane below,
 * where child edit parts are placed. createFigure builds the figure and works out the ghost flag.
 * It then calls update with the grid helper's hierarchy check to choose the valid, invalid or grey
 * border. Double-clicks on ghost sub-pages go to the master container through the base class.
 */
package com.cyderex.ide.ui.grid.std.editparts;

import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.EditPolicy;
import org.eclipse.swt.graphics.Color;

public final class LayoutSubPageEditPart extends GridItemEditPart {

	public static final Color BG_COLOR = ColorConstants.white;

	public static final Color FG_COLOR = ColorConstants.black;

	/**
	 * Both borders add a two-pixel margin inside the valid or invalid outline.
	 */
	private static final Border LAYOUT_SUBVPAGE_VALID_BORDER = BorderProvider.makeCompoundBorder(AbstractLayoutElementEditPart.VALID_BORDER,
		BorderProvider.getMarginBorder(2));
	private static final Border LAYOUT_SUBVPAGE_INVALID_BORDER = BorderProvider.makeCompoundBorder(AbstractLayoutElementEditPart.INVALID_BORDER,
		BorderProvider.getMarginBorder(2));

	public LayoutSubPageEditPart() {
		super(true);
	}

	@Override
	protected IFigure createFigure() {
		ISubPage model = (ISubPage) getModel();
		boolean ghostFlag = getModel() instanceof IWebMLElement && !belongToPage();
		IFigure figure = new LayoutSubPageFigure(model, ghostFlag);
		// A ghost sub-page gets the grey line border when its hierarchy is valid. An invalid
		// hierarchy shows the invalid border whether the sub-page is a ghost or not.
		update(figure, getGridHelper().isValidHierarchy(model), ghostFlag ? AbstractLayoutElementEditPart.GRAY_LINE_BORDER : LAYOUT_SUBVPAGE_VALID_BORDER, 
			LAYOUT_SUBVPAGE_INVALID_BORDER);
		return figure;
	}

	@Override
	public IFigure getContentPane() {
		// Child figures go into the inner pane, so they appear below the label.
		return ((LayoutSubPageFigure) getFigure()).getContentPane();
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new GridComponentEditPolicy());
	}

	private final static class LayoutSubPageFigure extends Figure {
		private IFigure contentPane;

		public LayoutSubPageFigure(ISubPage component, boolean ghostFlag) {
			// decorations
			setOpaque(true);
			setBackgroundColor(BG_COLOR);
			// Ghost sub-pages draw grey text on the same white background.
			setForegroundColor(ghostFlag ? ColorConstants.gray : FG_COLOR);

			// the main layout
			ToolbarLayout mainLayoutManager = new ToolbarLayout();
			mainLayoutManager.setVertical(true);
			setLayoutManager(mainLayoutManager);

			// create the label
			Label figureLabel = new Label();
			figureLabel.setLabelAlignment(PositionConstants.LEFT);
			figureLabel.setText(WebMLElementLabelProvider.INSTANCE.getText(component));
			figureLabel.setIcon(WebMLElementLabelProvider.INSTANCE.getImage(component));
			add(figureLabel);

			// create the content panel
			contentPane = new Figure();
			FlowLayout contentPaneLayout = new FlowLayout(false);
			// Stretching the minor axis makes each child as wide as the pane.
			contentPaneLayout.setStretchMinorAxis(true);
			contentPaneLayout.setMajorAlignment(FlowLayout.ALIGN_LEFTTOP);
			contentPane.setLayoutManager(contentPaneLayout);
			add(contentPane);
		}

		public IFigure getContentPane() {
			return contentPane;
		}

		@Override
		public Dimension getPreferredSize( int wHint, int hHint )
		{
			Dimension dim = super.getPreferredSize(wHint, hHint);
			// Uses the same 50×30 minimum as the grid panel, so an empty sub-page stays visible.
			if ( dim.width < 50 ) {
				dim.width = 50;
			}
			if ( dim.height < 30 )
			{
				dim.height = 30;
			}
			return dim;
		}
	}

}
