/*
 * Shows a custom location as a name label stacked above a content pane that holds its children in
 * one column. getContentPane sends child figures into that inner pane rather than the outer
 * figure, so the label stays on top. On each refreshVisuals, the grid helper's state for the
 * location sets the border, tooltip and label color. The states are checked in order: invalid,
 * overridden, inherited, then normal. Delete and child layout policies are installed only for
 * editable projects and non-inherited locations.
 */
package com.cyderex.ide.ui.grid.std.editparts;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.core.grid.GridCustomLocation;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

public final class CustomLocationEditPart extends GridItemEditPart {
	/**
	 * This is the same fixed background the cell part uses when a cell layout value is set.
	 */
	private static final Color BG_COLOR_WITH_CELL_LAYOUT = new Color(null,
			255, 223, 191);
	public static final Color BG_COLOR = ColorConstants.white;
	public static final Color FG_COLOR = ColorConstants.black;

	public CustomLocationEditPart() {
		super(true);
	}

	@Override
	protected IFigure createFigure() {
		return new CustomLocationFigure((ICustomLocation) this
				.getModel());
	}

	@Override
	public IFigure getContentPane() {
		// Child edit parts add their figures here, below the name label.
		return ((CustomLocationFigure) getFigure()).getContentPane();
	}

	@Override
	protected final void createEditPolicies() {
		installEditPolicy("PrimaryDrag Policy", new NonResizableEditPolicy());
		// In a project that is not editable, the location can still be dragged but cannot be
		// deleted or receive children.
		if (!MFMultiEditor.isEditableProject((IMFElement) getModel())) {
			return;
		}
		GridCustomLocation loc = getGridHelper().getGridItem(
				(IWebMLElement) getModel());
		// Inherited locations get no delete or layout policy, so they cannot be removed or laid
		// out from this editor.
		if (!loc.isInherited()) {
			installEditPolicy(EditPolicy.COMPONENT_ROLE, new GridComponentEditPolicy());
			installEditPolicy(EditPolicy.LAYOUT_ROLE,
					new LocationLayoutEditPolicy());
		}
	}

	@Override
	protected void refreshVisuals() {
		ICustomLocation loc = (ICustomLocation) getModel();
		GridCustomLocation gridLoc = getGridHelper().getGridItem(loc);
		((CustomLocationFigure) getFigure()).setProperties(loc, gridLoc);
		// Fills the parent's grid cell in both directions.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(),
				gd);
	}

	private static final class CustomLocationFigure extends Figure {
		private Label nameLabel;
		/**
		 * This inner figure carries the grid layout, while the outer ToolbarLayout stacks
		 * nameLabel and this pane vertically.
		 */
		private IFigure contentPane;
		/**
		 * Tooltips are created on first use and reused on later refreshes.
		 */
		private IFigure invalidToolTip;
		private IFigure inheritedToolTip;
		private IFigure overriddenToolTip;

		public CustomLocationFigure(ICustomLocation location) {
			super();
			setOpaque(true);
			if (!StringUtils.isBlank(location.valueOf("@layout:cellLayout")))
				setBackgroundColor(BG_COLOR_WITH_CELL_LAYOUT);
			else
				setBackgroundColor(BG_COLOR);
			ToolbarLayout layout = new ToolbarLayout();
			layout.setVertical(true);
			setLayoutManager(layout);
			nameLabel = new Label();
			nameLabel.setLabelAlignment(PositionConstants.LEFT);
			nameLabel
					.setText(WebMLElementLabelProvider.INSTANCE
							.getText(location));
			nameLabel.setIcon(WebMLElementLabelProvider.INSTANCE
					.getImage(location));
			add(nameLabel);

			contentPane = new Figure();
			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 1;
			gridLayout.marginWidth = 6;
			gridLayout.marginHeight = 6;
			gridLayout.horizontalSpacing = 4;
			gridLayout.verticalSpacing = 4;
			contentPane.setLayoutManager(gridLayout);
			add(contentPane);
		}

		public IFigure getContentPane() {
			return contentPane;
		}

		@Override
		public final Dimension getPreferredSize(int wHint, int hHint) {
			Dimension dim = super.getPreferredSize(wHint, hHint);
			// A fixed minimum of 100 by 30 pixels, with no scaling by span as in cells; larger
			// content keeps its own size.
			final int prefWidth = 100;
			if (dim.width < prefWidth) {
				dim.width = prefWidth;
			}
			final int prefHeight = 30;
			if (dim.height < prefHeight) {
				dim.height = prefHeight;
			}
			return dim;
		}

		/**
		 * Applies one of four looks. Because invalid is tested first, a location that is both
		 * invalid and overridden shows the invalid look. The final branch clears any tooltip left
		 * over from an earlier state.
		 */
		public void setProperties(ICustomLocation loc, GridCustomLocation gridLoc) {
			if (!gridLoc.isValid()) {
				setBorder(AbstractLayoutElementEditPart.INVALID_BORDER);
				if (invalidToolTip == null) {
					invalidToolTip = new Label(
							"Not found in the page layout");
					invalidToolTip.setBorder(BorderProvider
							.getMarginBorder(2));
				}
				setToolTip(invalidToolTip);
				nameLabel.setForegroundColor(ColorConstants.red);
			} else if (gridLoc.isOverridden()) {
				setBorder(AbstractLayoutElementEditPart.INVALID_BORDER);
				if (overriddenToolTip == null) {
					overriddenToolTip = new Label(
							"Ignored - Overridden by inherited location with same name");
					overriddenToolTip.setBorder(BorderProvider
							.getMarginBorder(2));
				}
				setToolTip(overriddenToolTip);
				nameLabel.setForegroundColor(ColorConstants.red);
			} else if (gridLoc.isInherited()) {
				setBorder(AbstractLayoutElementEditPart.GRAY_LINE_BORDER);
				if (inheritedToolTip == null) {
					inheritedToolTip = new Label(
							"Inherited from master container");
					inheritedToolTip.setBorder(BorderProvider
							.getMarginBorder(2));
				}
				setToolTip(inheritedToolTip);
				nameLabel.setForegroundColor(ColorConstants.gray);
			} else {
				setBorder(BorderProvider.getBlackLineBorder(1));
				setToolTip(null);
				nameLabel.setForegroundColor(ColorConstants.black);
			}
		}

		/**
		 * Applies the normal black look when the flag is true, and the red look with the not-found
		 * tooltip when it is false; the gray inherited look is never applied here.
		 */
		public void setInherited(boolean inherited) {
			if (inherited) {
				setBorder(BorderProvider.getBlackLineBorder(1));
				setToolTip(null);
				nameLabel.setForegroundColor(ColorConstants.black);
			} else {
				setBorder(AbstractLayoutElementEditPart.INVALID_BORDER);
				if (invalidToolTip == null) {
					invalidToolTip = new Label(
							"Not found in the page layout");
					invalidToolTip.setBorder(BorderProvider
							.getMarginBorder(2));
				}
				setToolTip(invalidToolTip);
				nameLabel.setForegroundColor(ColorConstants.red);
			}
		}

	}

}
