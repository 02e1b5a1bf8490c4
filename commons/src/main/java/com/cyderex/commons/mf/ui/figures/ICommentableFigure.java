package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.jface.viewers.ILabelProvider;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

/** A figure whose tool tip shows its element's comment. */
public interface ICommentableFigure extends IFigure {

	/** Where the comment of an element is, relative to the element. */
	String getCommentXPath(IMFRootElement root);

	void initToolTip(IMFElement model);

	void fillCustomCommentHeader(Label[] titleFigures, IMFElement model, ILabelProvider labelProvider);

	void fillCustomCommentContent(IFigure contentFigure, IMFElement model);

	void fillExtraTitleCommentContent(IFigure extraTitleFigure, IMFElement model);
}
