/*
 * Works out where dragged or newly dropped elements would be inserted among a target cell's
 * contents, draws a ghost polygon at that spot and builds the matching
 * SortContainerContentsCommand. The constructor finds the content edit part under the mouse, picks
 * the next sibling by the mouse's vertical half, and places a thin bar at that boundary in
 * feedback-layer coordinates. computeInput turns the request into the list of things to place, and
 * createCommand maps them to model elements. Two feedbacks share a placing zone when they insert
 * before the same content edit part.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.dnd.GridTransferRequest;
import com.cyderex.ide.ui.grid.grsys.commands.CommandCreationResult;
import com.cyderex.ide.ui.grid.grsys.commands.PlaceNewElementCommand;
import com.cyderex.ide.ui.grid.grsys.commands.SortContainerContentsCommand;

import java.util.List;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Polygon;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

public class SortContainerContentsFeedback extends AbstractPlacingFeedback {

	private final String toolTipText;
	private final Point textExt;
	private final AbstractCellContentEditPart<?, ?> fNextCellContentEditPart;

	public SortContainerContentsFeedback(AbstractCellEditPart<?> cellEditPart,
			PlacingEditPolicy.PlacingLocationInfo placingLocationInfo,
			IFigure feedbackLayer,
			AbstractCellEditPart<?> targetCellEditPart) {
		Preconditions.checkNotNull(placingLocationInfo);
		Preconditions.checkNotNull(feedbackLayer);
		MFScrollingGraphicalViewer viewer = targetCellEditPart.getViewer();
		double zoomLevel = viewer.getZoomManager().getZoom();
		Control ctrl = viewer.getControl();
		IFigure targetCellFigure = targetCellEditPart.getFigure();
		Rectangle targetCellFigureBounds = targetCellFigure.getBounds().getCopy();
		// Bounds are narrowed by the border insets so the bar spans only the cell's content area.
		Border targetCellFigureBorder = targetCellFigure.getBorder();
		if (null != targetCellFigureBorder) {
			Insets borderInsets = targetCellFigureBorder.getInsets(targetCellFigure);
			targetCellFigureBounds.x += borderInsets.left;
			targetCellFigureBounds.y += borderInsets.top;
			targetCellFigureBounds.width -= borderInsets.getWidth();
			targetCellFigureBounds.height -= borderInsets.getHeight();
		}
		// Absolute coordinates let these bounds be compared with ptY, which is also absolute.
		targetCellFigure.translateToAbsolute(targetCellFigureBounds);
		AbstractCellContentEditPart<?, ?> nextCellContentEditPart = null;
		List<?> children = targetCellEditPart.getChildren();
		int index = 0;
		int ptY;
		boolean error = false;
		Point loc = placingLocationInfo.location.getCopy();
		if (!targetCellEditPart.isEmpty()) {
			EditPart ep = viewer.findObjectAt(loc);
			if (ep == targetCellEditPart) {
				// When the hit is the cell itself, such as a gap between contents, a second probe
				// 7 pixels lower tries to reach the content below.
				loc.y += 7;
				ep = viewer.findObjectAt(loc);
			}
			if (ep instanceof AbstractCellContentEditPart && ep.getParent() == targetCellEditPart) {
				AbstractCellContentEditPart<?, ?> cep = (AbstractCellContentEditPart<?, ?>) ep;
				index = children.indexOf(cep);
				IFigure f = cep.getFigure();
				Point temp = loc.getCopy();
				f.translateToRelative(temp);
				// A point outside the hit figure's bounds sets error, which suppresses the
				// polygon; the command is still built, with nothing as the next sibling.
				if (!f.getBounds().contains(temp)) {
					error = true;
				} else {
					// Upper half inserts before the hit content, lower half before the one after
					// it. Example: a figure at y=10 with height 20 has center 20, so a mouse y of
					// 15 chooses cep and 25 chooses the following child, or none if cep is last.
					if (f.getBounds().getCenter().y > temp.y) {
						nextCellContentEditPart = cep;
					} else {
						Preconditions.checkState(index >= 0);
						if (++index < children.size()) {
							nextCellContentEditPart = (AbstractCellContentEditPart<?, ?>) children.get(index);
						}
					}
				}
			}
			if (nextCellContentEditPart != null) {
				IFigure f = nextCellContentEditPart.getFigure();
				Point pt = new Point(0, f.getBounds().y);
				f.translateToAbsolute(pt);
				ptY = pt.y;
			} else {
				// With no next content the insertion goes after the last child, and the bar sits
				// at that child's bottom; children.get(index - 1) needs at least one child.
				index = children.size();
				AbstractCellContentEditPart<?, ?> lastCellContentEditPart = (AbstractCellContentEditPart<?, ?>) children
						.get(index - 1);
				IFigure f = lastCellContentEditPart.getFigure();
				Point pt = new Point(0, f.getBounds().bottom());
				f.translateToAbsolute(pt);
				ptY = pt.y;
			}
		} else {
			// In an empty cell the bar sits at the top of the content area.
			ptY = targetCellFigureBounds.y;
		}
		Point pt = new Point(targetCellFigureBounds.x, ptY);
		// The bar is 5 pixels tall scaled by zoom and centered on ptY; at zoom 2 it is 10 high,
		// running from ptY - 5, and expand(8, 0) widens it 8 pixels on each side.
		Dimension dim = new Dimension(targetCellFigureBounds.width, (int) (5d * zoomLevel));
		Rectangle rect = new Rectangle(pt.x, pt.y - dim.height / 2, dim.width, dim.height);
		rect.expand(8, 0);
		feedbackLayer.translateToRelative(rect);
		// Growing by 1 lets a point on the right or bottom edge still count as inside, since
		// draw2d's contains excludes those edges, as when the last child ends at the cell's
		// bottom.
		targetCellFigureBounds.expand(1, 1);
		if (!error && targetCellFigureBounds.contains(pt)) {
			Point p = null;
			PointList points = new PointList();
			// rect becomes 5 narrower per side and 6 taller per side, and r is an inner rectangle
			// 7 smaller per side; the polygon's outer corners reach past the bar only on sides
			// where neighbouring content exists.
			rect.expand(-5, 6);
			Rectangle r = rect.getCopy().shrink(7, 7);
			// Between items the top edge dips from rect's corners to r's top; before the first
			// item it is a flat line at r's top.
			if (index > 0) {
				points.addPoint(rect.getTopLeft());
				points.addPoint(r.getTopLeft());
				points.addPoint(r.getTopRight());
				points.addPoint(rect.getTopRight());
			} else {
				p = rect.getTopLeft().getCopy();
				p.y = r.y;
				points.addPoint(p);
				p = rect.getTopRight().getCopy();
				p.y = r.y;
				points.addPoint(p);
			}
			// Likewise, the bottom edge gets the notch only when some content follows; when
			// appending it is flat at r's bottom.
			if (index < children.size()) {
				points.addPoint(rect.getBottomRight());
				points.addPoint(r.getBottomRight());
				points.addPoint(r.getBottomLeft());
				points.addPoint(rect.getBottomLeft());
			} else {
				p = rect.getBottomRight().getCopy();
				p.y = r.bottom();
				points.addPoint(p);
				p = rect.getBottomLeft().getCopy();
				p.y = r.bottom();
				points.addPoint(p);
			}
			Polygon polygon = new Polygon() {
				@Override
				public void paintFigure(Graphics graphics) {
					// paintFigure reads toolTipText and textExt, which are assigned later in this
					// constructor; painting happens after construction, so both are set by then.
					graphics.setAlpha(EditPolicyUtility.GHOST_ALPHA);
					super.paintFigure(graphics);
					if (isReady()) {
						EditPolicyUtility
								.showToolTipFigure(this, toolTipText, textExt, ctrl, graphics, viewer);
					}
				};
			};
			polygon.setPoints(points);
			polygon.setFill(true);
			polygon.setForegroundColor(ColorConstants.darkGray);
			polygon.setLineStyle(SWT.LINE_DOT);
			EditPolicyUtility.makeGhostShape(polygon);
			setFigure(polygon);
		}
		// The tooltip text is "Move" only when isAvailable holds; otherwise it is null.
		if (isAvailable()) {
			toolTipText = "Move";
		} else {
			toolTipText = null;
		}
		textExt = EditPolicyUtility.computeToolTipTextExtension(toolTipText, ctrl);
		fNextCellContentEditPart = nextCellContentEditPart;
		List<?> input = computeInput(placingLocationInfo, targetCellEditPart.getModelCell());
		setCommandCreationResult(createCommand(input, targetCellEditPart, nextCellContentEditPart));
	}

	static List<?> computeInput(PlacingEditPolicy.PlacingLocationInfo placingLocationInfo, IMFElement columnCountOwner) {
		List<Object> input = Lists.newArrayList();
		// Moved content comes from the dragged edit parts; a transfer creates new elements from
		// the pool node, or gives an empty list when there is none, which makes createCommand
		// return null.
		if (placingLocationInfo.request instanceof ChangeBoundsRequest) {
			ChangeBoundsRequest changeBoundsRequest = (ChangeBoundsRequest) placingLocationInfo.request;
			input.addAll(changeBoundsRequest.getEditParts());
		} else if (placingLocationInfo.request instanceof GridTransferRequest) {
			Object poolNode = placingLocationInfo.poolNode;
			if (poolNode != null) {
				input.addAll(PlaceNewElementCommand.createNewElements(poolNode, columnCountOwner));
			}
		} else {
			throw new RuntimeException("Unsupported request " + placingLocationInfo.request);
		}
		return input;
	}

	private CommandCreationResult createCommand(List<?> input,
			AbstractCellEditPart<?> targetCellEditPart,
			com.cyderex.ide.ui.grid.grsys.editparts.AbstractCellContentEditPart<?, ?> nextCellContentEditPart) {
		// Null means no command. That happens when the feedback is unavailable, the target has no
		// model cell, the input is empty, an edit part is not cell content, or a model is not an
		// IMFElement.
		if (!isAvailable()) {
			return null;
		}
		Preconditions.checkNotNull(targetCellEditPart);
		ICell targetCell = targetCellEditPart.getModelCell();
		if (targetCell == null) {
			return null;
		}
		Preconditions.checkNotNull(input);
		if (input.isEmpty()) {
			return null;
		}
		List<IMFElement> elementsToMove = Lists.newArrayList();
		for (Object obj : input) {
			if (obj instanceof EditPart) {
				EditPart editPart = (EditPart) obj;
				if (!(editPart instanceof AbstractCellContentEditPart)) {
					return null;
				}
				Object model;
				if (editPart instanceof CellAsContentEditPart) {
					// For a cell shown as content, the element moved is the grandparent of its
					// model cell.
					model = ((CellAsContentEditPart) editPart).getModel().getParentElement().getParentElement();
				} else {
					model = editPart.getModel();
				}
				if (!(model instanceof IMFElement)) {
					Logs.logWarning(
							model + " is not an instance of  " + IMFElement.class,
							WRUIPlugin.getDefault().getBundle());
					return null;
				}
				IMFElement elementToMove = (IMFElement) model;
				elementsToMove.add(elementToMove);
			} else if (obj instanceof IMFElement) {
				IMFElement newElement = (IMFElement) obj;
				// A new element must not yet have a root element, that is, it must not already
				// belong to a model tree.
				Preconditions.checkState(newElement.getRootElement() == null);
				elementsToMove.add(newElement);
			} else if (obj != null) {
				throw new RuntimeException("Unexpected element " + obj);
			}
		}
		IMFElement nextSibling;
		if (nextCellContentEditPart == null) {
			nextSibling = null;
		} else {
			IMFElement model = (IMFElement) nextCellContentEditPart.getModel();
			// When the next content's model is a cell, the parent grid is used as the sibling, and
			// that grid must be of GridType.CELL.
			if (model instanceof ICell) {
				IGrid parentGrid = GridHelper.getParentGrid(model);
				Preconditions.checkState(GridType.CELL == GridType.getType(parentGrid));
				nextSibling = parentGrid;
			} else {
				nextSibling = model;
			}
		}
		return CommandCreationResult.get(new SortContainerContentsCommand(elementsToMove, targetCell, nextSibling));
	}

	@Override
	public boolean hasSamePlacingZone(IPlacingFeedback other) {
		// Both feedbacks having no next content part counts as the same zone, so Objects.equal is
		// used.
		if (!(other instanceof SortContainerContentsFeedback)) {
			return false;
		}
		return Objects.equal(
				fNextCellContentEditPart,
				((SortContainerContentsFeedback) other).fNextCellContentEditPart);
	}

	@Override
	protected String getDescription() {
		return "placing before " + fNextCellContentEditPart;
	}

}
