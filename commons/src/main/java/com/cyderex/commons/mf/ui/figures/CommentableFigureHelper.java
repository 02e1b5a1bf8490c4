/*
 * Builds a comment tool tip for a figure and its element and installs it on the figure. The figure
 * supplies each part through its ICommentableFigure callbacks, in this order: header labels, extra
 * title content, the XPath of the comment, then custom content. fillDefaultCommentHeader is a
 * ready-made header filler.
 */
package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.jface.viewers.ILabelProvider;

import com.cyderex.commons.mf.IMFElement;

/** Builds the comment tool tips of the commentable figures. */
public final class CommentableFigureHelper {

	private CommentableFigureHelper() {
	}

	/** The title: the element's label and image (its name without a label provider). */
	public static void fillDefaultCommentHeader(Label[] titleFigures, IMFElement model, ILabelProvider labelProvider) {
		// An empty label array or a null model leaves the labels untouched. Only the first label
		// is ever filled.
		if (titleFigures.length == 0 || model == null) {
			return;
		}
		// Without a label provider the text is the element's "@name" value, and the icon is left
		// as it was.
		titleFigures[0].setText(labelProvider != null ? labelProvider.getText(model) : model.valueOf("@name"));
		if (labelProvider != null) {
			titleFigures[0].setIcon(labelProvider.getImage(model));
		}
	}

	/** Sets the figure's tool tip to the element's title and comment. */
	public static void setCommentAsToolTip(ICommentableFigure figure, IMFElement model, ILabelProvider labelProvider) {
		// The comment XPath is asked from the root, so an element without a root clears the tool
		// tip instead.
		if (model == null || model.getRootElement() == null) {
			figure.setToolTip(null);
			return;
		}
		DefaultCommentToolTipFigure toolTip = new DefaultCommentToolTipFigure();
		figure.fillCustomCommentHeader(toolTip.getTitleFigures(), model, labelProvider);
		figure.fillExtraTitleCommentContent(toolTip.getExtraTitleFigure(), model);
		String xpath = figure.getCommentXPath(model.getRootElement());
		// For example, an XPath of "comment" is evaluated as "string(comment)", giving that node's
		// text, trimmed. A null XPath gives an empty comment.
		String comment = xpath == null ? "" : model.valueOf("string(" + xpath + ")").trim();
		toolTip.setComment(comment);
		figure.fillCustomCommentContent(toolTip.getContentFigure(), model);
		figure.setToolTip(toolTip);
	}

	/**
	 * Figures that are not commentable are skipped, and their current tool tip is kept.
	 */
	public static void setCommentAsToolTip(IFigure figure, IMFElement model, ILabelProvider labelProvider) {
		if (figure instanceof ICommentableFigure) {
			setCommentAsToolTip((ICommentableFigure) figure, model, labelProvider);
		}
	}
}
