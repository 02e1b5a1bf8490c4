/*
 * An unselectable container with no edit policies that lays out its children in three columns,
 * with 6-pixel margins and 2-pixel spacing. In its parent it fills horizontally and keeps its
 * preferred height.
 */
package com.cyderex.ide.ui.grid.std.editparts;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.SWT;

final class CustomLocationGroupEditPart extends GridItemEditPart {
	public CustomLocationGroupEditPart() {
		super(false);
	}

	@Override
	public boolean isSelectable() {
		// The group itself is never selected; it only arranges its children.
		return false;
	}

	@Override
	protected IFigure createFigure() {
		Figure figure = new Figure();
		figure.setOpaque(false);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.marginWidth = 6;
		gridLayout.marginHeight = 6;
		gridLayout.horizontalSpacing = 2;
		gridLayout.verticalSpacing = 2;
		figure.setLayoutManager(gridLayout);
		return figure;
	}

	@Override
	protected void createEditPolicies() {
	}

	@Override
	protected void refreshVisuals() {
		GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(),
				gd);
	}

}
