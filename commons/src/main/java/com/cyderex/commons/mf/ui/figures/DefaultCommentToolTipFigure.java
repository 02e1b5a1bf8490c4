/*
 * Draws a tool tip as a vertical stack of one title label, an extra-title figure and a content
 * figure, with a 4-pixel margin on the tool-tip background. The getters return the live child
 * figures so callers can fill them. The comment text sits in a TextFlow inside a FlowPage, which
 * is the first child of the content figure, so anything added to that figure later appears below
 * the comment.
 */
package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.TextFlow;

/** The tool tip of a commentable figure: a title line, extra title content, then the comment. */
public class DefaultCommentToolTipFigure extends Figure {

	/** The font of comment and tool-tip texts. */
	public static final org.eclipse.swt.graphics.Font BASE_COMMENT_FONT = com.cyderex.commons.startup.commons.FontHelper.BASE_FONT;

	/**
	 * The header callbacks take a Label array, so the single title label is kept in a one-element
	 * array.
	 */
	private final Label[] titleFigures = new Label[] { new Label() };

	private final Figure extraTitleFigure = new Figure();

	private final Figure contentFigure = new Figure();

	private final TextFlow commentFlow = new TextFlow();

	public DefaultCommentToolTipFigure() {
		setLayoutManager(new ToolbarLayout());
		setBorder(new MarginBorder(4));
		setOpaque(true);
		setBackgroundColor(ColorConstants.tooltipBackground);
		titleFigures[0].setLabelAlignment(PositionConstants.LEFT);
		add(titleFigures[0]);
		extraTitleFigure.setLayoutManager(new ToolbarLayout());
		add(extraTitleFigure);
		contentFigure.setLayoutManager(new ToolbarLayout());
		// The FlowPage gives the TextFlow a width to wrap its text in.
		FlowPage page = new FlowPage();
		page.add(commentFlow);
		contentFigure.add(page);
		add(contentFigure);
		commentFlow.setFont(BASE_COMMENT_FONT);
	}

	/**
	 * This is the array itself, not a copy, so labels set through it change the displayed title.
	 */
	public Label[] getTitleFigures() {
		return titleFigures;
	}

	public Figure getExtraTitleFigure() {
		return extraTitleFigure;
	}

	public Figure getContentFigure() {
		return contentFigure;
	}

	public void setComment(String comment) {
		// A null comment shows as no text.
		commentFlow.setText(comment == null ? "" : comment);
	}
}
