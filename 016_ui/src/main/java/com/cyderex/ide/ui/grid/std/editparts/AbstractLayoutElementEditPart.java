/*
 * Builds the figure for a single layout element in the grid editor: an opaque, left-aligned label
 * that shows the model's text and icon from the shared label provider. Ghost elements get gray
 * text and a gray border. For other elements, update picks the border from whether the grid helper
 * accepts the element's hierarchy. The part supports delete through GridComponentEditPolicy and
 * fills its parent cell horizontally.
 */
package com.cyderex.ide.ui.grid.std.editparts;

import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.figures.WebMLFigureConstants;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public abstract class AbstractLayoutElementEditPart extends
		GridItemEditPart {
	/**
	 * These borders are shared with the cell and custom location parts: black for normal, red for
	 * invalid or overridden, and gray for ghost or inherited.
	 */
	public static final Border VALID_BORDER = BorderProvider
			.getBlackLineBorder(1);
	public static final Border INVALID_BORDER = new LineBorder(
			ColorConstants.red, 1);
	public static final Border GRAY_LINE_BORDER = new LineBorder(
			ColorConstants.gray, 1);
	public static final Color BG_COLOR = WebMLFigureConstants.UNIT_BG_COLOR;
	public static final Color FG_COLOR = ColorConstants.black;

	public AbstractLayoutElementEditPart() {
		super(true);
	}

	@Override
	protected IFigure createFigure() {
		// An element is a ghost when its model is a web element that belongToPage reports as not
		// on the page.
		boolean ghostFlag = getModel() instanceof IWebMLElement
				&& !belongToPage();
		Label label = new Label();
		label.setOpaque(true);
		label.setBackgroundColor(BG_COLOR);
		label.setForegroundColor(ghostFlag ? ColorConstants.gray : FG_COLOR);
		label.setLabelAlignment(PositionConstants.LEFT);
		label.setText(WebMLElementLabelProvider.INSTANCE.getText(getModel()));
		label.setIcon(WebMLElementLabelProvider.INSTANCE.getImage(getModel()));
		update(label, getGridHelper().isValidHierarchy((IWebMLElement) getModel()), ghostFlag ? GRAY_LINE_BORDER
				: VALID_BORDER, INVALID_BORDER);
		return label;
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new GridComponentEditPolicy());
	}

	@Override
	protected void refreshVisuals() {
		// Fills horizontally but keeps the preferred height, so stacked elements span the cell
		// width without stretching vertically.
		GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(),
				gd);
	}

}
