package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;

import com.cyderex.commons.mf.IMFElement;

/**
 * The figure of a connection element of type T: update redraws it from its element and sets its
 * tool tip to the element's comment.
 */
public abstract class AbstractMFPolylineConnectionFigure<T> extends AbstractPolylineConnectionFigure implements IMFFigure,
		ICommentableFigure {

	public IFigure getContentPane() {
		return this;
	}

	public void update(IMFElement model, GraphicalViewer editPartViewer) {
		if (model != null) {
			modelId = model.getModelId();
		}
		updateFigure(model, editPartViewer);
		initToolTip(model);
	}

	/** Redraws from the element; by default hands over to doUpdateFigure. */
	@SuppressWarnings("unchecked")
	public void updateFigure(IMFElement model, GraphicalViewer editPartViewer) {
		doUpdateFigure((T) model, editPartViewer);
	}

	protected void doUpdateFigure(T model, EditPartViewer editPartViewer) {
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
