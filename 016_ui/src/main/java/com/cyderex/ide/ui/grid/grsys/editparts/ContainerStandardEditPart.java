/*
 * Draws a grid cell that stacks its child elements as fixed-height rows and sizes both itself and
 * each child from the child count. getModelChildren recomputes the child list and caches it.
 * computeConstraint and computeContentCellConstraint read that cache, filling it on first use, so
 * the container height and each child's row index come from the same list. The nested figure fills
 * a gray body with an XY layout in which children sit at those constraints. Its static drawPreview
 * paints a miniature of the cell's layout items, side by side only for a custom-location grid in a
 * mobile project.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutItem;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.grsys.views.GrSysTreeNodePresentation;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPolicy;
import org.eclipse.swt.graphics.Color;

final class ContainerStandardEditPart extends AbstractCellEditPart<ContainerStandardEditPart.ContainerStandardFigure> {

	/**
	 * Last list returned by getModelChildren; null until that first runs, then replaced on every
	 * call, so row indices follow the latest refresh.
	 */
	private List<IWebMLElement> modelChildrenCached;

	final static class ContainerStandardFigure extends RectangleFigure implements ICellFigure<ContainerStandardEditPart> {

		private final ContainerStandardEditPart fCellEditPart;

		/**
		 * Insets are 6 top and bottom and 14 left and right; their width is subtracted from child
		 * constraints and their height is added to the container height.
		 */
		private static final Border OUTER_BORDER = new MarginBorder(6, 14, 6, 14);

		private static final Color INNER_BG_COLOR = new Color(null, 242, 242, 242);

		/**
		 * Body fill of the live figure; INNER_BG_COLOR is used only by drawPreview.
		 */
		private static final Color BG_COLOR = new Color(null, 190, 190, 190);

		private ContainerStandardFigure(ContainerStandardEditPart cellEditPart) {
			fCellEditPart = cellEditPart;
			Preconditions.checkNotNull(cellEditPart);
			setBorder(OUTER_BORDER);
			setForegroundColor(COLOR);
			setBackgroundColor(BG_COLOR);
			// A tooltip is set only when the tree presentation yields text for the model cell.
			String text = GrSysTreeNodePresentation.INSTANCE.getText(fCellEditPart.getModelCell());
			if (text != null) {
				setToolTip(GridItemEditPart.createLabelToolTipFigure(text));
			}
			// Set the layout. 
			setLayoutManager(new XYLayout());
			setFill(true);
			setOutline(false);
		}

		@Override
		public void paintFigure(Graphics graphics) {
			// Fills the bounds moved one pixel right and one narrower, e.g. bounds (10,0,100,50)
			// fill (11,0,99,50); the outline is turned off, so only this fill shows.
			Rectangle rect = getBounds().getCopy();
			rect.x++;
			rect.width--;
			graphics.fillRectangle(rect);
		}

		@Override
		public ContainerStandardEditPart getCellEditPart() {
			return fCellEditPart;
		}

		@Override
		public int getGraphPadding() {
			return 0;
		}

		public boolean isOpaque() {
			return false;
		}

		/**
		 * Any error is logged instead of thrown; an error in one child is logged and the loop
		 * moves on to the next.
		 */
		static void drawPreview(Graphics graphics, GridCell myGridCell, Rectangle cellRect) {
			graphics.pushState();
			try {
				boolean horizontal = false;
				// Horizontal layout is only applicable when the container is a grid of a custom location
				// on a mobile project.
				ICell cell = myGridCell.modelCell;
				IProject project = MFPlugin.getDefault().getFile(cell.getRootElement()).getProject();
				if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
					IGrid myGrid = myGridCell.parentGrid.modelGrid;
					if (myGrid.getParentElement() instanceof ICustomLocation) {
						horizontal = true;
					}
				}
				// Copied so the later shrink leaves the caller's rectangle unchanged.
				cellRect = cellRect.getCopy();
				graphics.setBackgroundColor(INNER_BG_COLOR);
				graphics.fillRectangle(cellRect);
				graphics.setForegroundColor(ICellFigure.COLOR);
				graphics.setLineStyle(Graphics.LINE_CUSTOM);
				graphics.setLineDash(new int[] { 2, 2 });
				graphics.drawRectangle(cellRect);
				List<ILayoutItem> children = myGridCell.modelCell.getLayoutItemList();
				int elementsSize = children.size();
				// A cell with no layout items shows only the dashed frame.
				if (elementsSize <= 0) {
					return;
				}
				// Vertical example: a 100x80 cell with 3 items shrinks to 92x72, h = max(24,16) =
				// 24, and rows start at y 0, 24 and 48, each 20 tall.
				cellRect = cellRect.getCopy().shrink(4, 4);
				int w;
				int h;
				if (horizontal) {
					// Slots are at least 16 wide or tall, so they can overflow; the check in the
					// loop stops at the first slot that would cross the edge. E.g. inner height 40
					// with 5 items gives h = 16, so rows at y 0 and 16 are drawn and y = 32 > 24
					// stops.
					w = Math.max(cellRect.width / elementsSize, 16);
					h = cellRect.height;
				} else {
					w = cellRect.width;
					h = Math.max(cellRect.height / elementsSize, 16);
				}
				int x = 0;
				int y = 0;
				for (ILayoutItem child : children) {
					try {
						if (horizontal ? x > cellRect.width - w : y > cellRect.height - h) {
							return;
						}
						// Slot height is trimmed by 4 in both directions, leaving a gap under each
						// child.
						Rectangle childRect = new Rectangle(cellRect.x + x, cellRect.y + y, w, h - 4);
						CellContentEditPart.CellContentFigure.drawPreview(graphics, child, childRect);
						if (horizontal) {
							x += w;
						} else {
							y += h;
						}
					} catch (Throwable exception) {
						Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
					}
				}
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			} finally {
				graphics.restoreState();
				graphics.popState();
			}
		}

	}

	public ContainerStandardEditPart(GrSysViewPageConfiguration configuration) {
		super(CellEditPartType.INPUT_CORE_CELL, configuration);
	}

	@Override
	EditPolicy createComponentRoleEditPolicy() {
		return new DeleteContainerEditPolicy();
	}

	/**
	 * A child grid of type CELL is replaced by its core cell, so the list holds the cell rather
	 * than its wrapping grid; the result cannot be modified.
	 */
	static List<IWebMLElement> computeModelChildren(GridHelper gridHelper, ICell coreCell) {
		List<IWebMLElement> children = Lists.newArrayList();
		for (IWebMLElement child : gridHelper.getChildren(coreCell)) {
			if (child instanceof IGrid) {
				if (GridType.CELL == GridType.getType((IGrid) child)) {
					child = GridType.getCoreCell((IGrid) child);
				}
			}
			children.add(child);
		}
		return Collections.unmodifiableList(children);

	}

	@Override
	protected List<IWebMLElement> getModelChildren() {
		// Recomputed on every call, and the cache is overwritten with the result.
		modelChildrenCached = computeModelChildren(getGridHelper(), getModelCell());
		return modelChildrenCached;
	}

	private List<IWebMLElement> getModelChildrenCached() {
		if (modelChildrenCached == null) {
			getModelChildren();
		}
		Preconditions.checkNotNull(modelChildrenCached);
		return modelChildrenCached;
	}

	@Override
	protected ContainerStandardFigure doCreateFigure() {
		return new ContainerStandardFigure(this);
	}

	@Override
	Object computeContentCellConstraint(AbstractCellContentEditPart<? extends IWebMLElement, ? extends IFigure> cellContentEditPart) {
		IWebMLElement childModel = cellContentEditPart.getModel();
		// The child's index in the cached list picks its row; a model not in that list fails with
		// IllegalStateException.
		int index = getModelChildrenCached().indexOf(childModel);
		Preconditions.checkState(index >= 0, "Child not found");
		Rectangle constraint = computeCellConstraint();
		// Width nets out to the cell width minus 28 plus 19, i.e. 9 less than the cell.
		constraint.width -= ContainerStandardFigure.OUTER_BORDER.getInsets(null).getWidth();
		constraint.width += 19;
		constraint.height = CONTENT_HEIGHT;
		// Row top is 8 + 40 × index, e.g. index 0 at 8 and index 2 at 88.
		constraint.setLocation(0, BORDER + (constraint.height + VERTICAL_SPACING) * index);
		return constraint;
	}

	private static final int CONTENT_HEIGHT = 33;

	private static final int BORDER = 8;

	public static final int VERTICAL_SPACING = 7;

	/**
	 * Height is 16 + 33n + 7(n − 1) + 12, e.g. 3 children give 141. An empty list counts as one
	 * child, giving 61. Width is the column width plus 20.
	 */
	static Rectangle calculateConstraint(List<IWebMLElement> children, int defaultColumnWidth) {
		int childrenCount = Math.max(children.size(), 1);
		Rectangle constraint = new Rectangle();
		constraint.x = 0;
		constraint.y = 0;
		constraint.width = defaultColumnWidth + 2 * 10;
		Insets borderInsets = ContainerStandardFigure.OUTER_BORDER.getInsets(null);
		constraint.height = (2 * BORDER) + (CONTENT_HEIGHT * childrenCount) + VERTICAL_SPACING * (childrenCount - 1) + borderInsets.getHeight();
		return constraint;
	}

	@Override
	protected Rectangle computeConstraint() {
		return calculateConstraint(getModelChildrenCached(), defaultColumnWidth);
	}

}
