package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.IClippingStrategy;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Color;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.ManhattanRaysProvider;

/**
 * Base of the node figures: an opaque figure of a background color whose tool tip shows the
 * element's comment; the subclass adds its content pane (with createContentPaneFigureConstraint)
 * and redraws itself in updateFigure.
 */
public abstract class AbstractCommentableNodeFigure extends NodeFigure implements IMFFigure,
		ICommentableFigure {

	private IClippingStrategy clippingStrategy;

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

	public boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
		return false;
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
