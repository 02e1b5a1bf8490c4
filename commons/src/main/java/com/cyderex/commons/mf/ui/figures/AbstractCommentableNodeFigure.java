package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IClippingStrategy;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Text;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.ManhattanRaysProvider;
import com.cyderex.commons.mf.ui.tools.DefaultDirectEditManager;
import com.cyderex.commons.mf.ui.tools.DirectEditManager2;

/**
 * Base of the node figures: an opaque figure of a background color whose tool tip shows the
 * element's comment; the subclass adds its content pane (with createContentPaneFigureConstraint)
 * and redraws itself in updateFigure.
 */
public abstract class AbstractCommentableNodeFigure extends NodeFigure implements IMFFigure,
		ICommentableFigure {

	private IClippingStrategy clippingStrategy;

	private ConnectionAnchor connectionAnchor;

	private ConnectionAnchor[] manhattanConnectionAnchors;

	public AbstractCommentableNodeFigure(Color backgroundColor) {
		setLayoutManager(new BorderLayout());
		setBackgroundColor(backgroundColor);
		setOpaque(backgroundColor != null);
	}

	/** The layout constraint of the content pane in this figure. */
	protected Object createContentPaneFigureConstraint() {
		return BorderLayout.CENTER;
	}

	/** The rays the connections of this node may leave by (none by default). */
	protected ManhattanRaysProvider getManhattanRaysProvider() {
		return null;
	}

	/** The anchor of the connections of this node (a ConnectionAnchor; null: a chopbox on the figure). */
	protected Object createConnectionAnchor() {
		return null;
	}

	/** The anchors of the Manhattan connections of this node, source then target (null: the connection anchor). */
	protected ConnectionAnchor[] createManhattanConnectionAnchor() {
		return null;
	}

	/** The anchor of an end of a connection at this node: its Manhattan anchor for a Manhattan connection. */
	public ConnectionAnchor getConnectionAnchor(Connection connection, boolean source) {
		if (connection instanceof IManhattanConnection) {
			if (manhattanConnectionAnchors == null) {
				manhattanConnectionAnchors = createManhattanConnectionAnchor();
			}
			if (manhattanConnectionAnchors != null) {
				return manhattanConnectionAnchors[source ? 0 : 1];
			}
		}
		if (connectionAnchor == null) {
			Object anchor = createConnectionAnchor();
			connectionAnchor = anchor instanceof ConnectionAnchor ? (ConnectionAnchor) anchor : new ChopboxAnchor(this);
		}
		return connectionAnchor;
	}

	/** How the children are clipped when painted (null: each to its bounds). */
	public IClippingStrategy getClippingStrategy() {
		return clippingStrategy;
	}

	public void setClippingStrategy(IClippingStrategy clippingStrategy) {
		this.clippingStrategy = clippingStrategy;
		repaint();
	}

	/** Redraws the figure from its element. */
	public abstract void updateFigure(IMFElement model, GraphicalViewer viewer);

	public void update(IMFElement model, GraphicalViewer editPartViewer) {
		updateFigure(model, editPartViewer);
		initToolTip(model);
	}

	public IFigure getContentPane() {
		return this;
	}

	/** Where the direct-edit text box goes, in absolute coordinates (over the name); null for the default place. */
	protected Point getDirectEditAbsoluteLocation() {
		return null;
	}

	/** Places the text box at getDirectEditAbsoluteLocation, as wide as its text and the rest of the figure's width. */
	public boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
		Point location = getDirectEditAbsoluteLocation();
		Text text = DefaultDirectEditManager.getCellEditorText(cellEditor);
		if (location == null || text == null) {
			return false;
		}
		Rectangle bounds = getBounds().getCopy();
		translateToAbsolute(bounds);
		org.eclipse.swt.graphics.Point size = text.computeSize(-1, -1);
		int width = Math.max(size.x + 10, bounds.right() - location.x);
		location = DirectEditManager2.relocateToFigureCanvas(location, cellEditor, text);
		text.setBounds(location.x, location.y, width, size.y + 1);
		return true;
	}

	public IFigure getFigureForBorder() {
		return this;
	}

	public void dispose() {
	}

	public void initToolTip(IMFElement model) {
		CommentableFigureHelper.setCommentAsToolTip((ICommentableFigure) this, model, null);
	}

	public void fillCustomCommentHeader(Label[] titleFigures, IMFElement model, ILabelProvider labelProvider) {
		CommentableFigureHelper.fillDefaultCommentHeader(titleFigures, model, labelProvider);
	}

	public void fillCustomCommentContent(IFigure contentFigure, IMFElement model) {
	}

	public void fillExtraTitleCommentContent(IFigure extraTitleFigure, IMFElement model) {
	}
}
