/*
 * Shows one domain-class attribute as a transparent, left-aligned label reading name: type, with
 * its comment as tooltip. update rebuilds icon, text and font from the model and repaints, and
 * paint always draws the text in black. For connection anchors it defers to the enclosing domain
 * class figure, and it can place an in-place text editor over its own text.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.figures.CommentableFigureHelper;
import com.cyderex.commons.mf.ui.figures.ICommentableFigure;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.commons.mf.ui.tools.DefaultDirectEditManager;
import com.cyderex.commons.mf.ui.tools.DirectEditManager2;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

public final class AttributeFigure extends Label implements ICommentableFigure,
		IGridableFigure, IAdaptable {

	public AttributeFigure() {
		setOpaque(false);
		setLabelAlignment(Label.LEFT);
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension dim = super.getPreferredSize(wHint, hHint);
		return IGridableFigure.Helper.fitSize(dim, 2, 4, 5, null);
	}

	public final void update(IMFElement model, GraphicalViewer editPartViewer) {
		CommentableFigureHelper.setCommentAsToolTip(this, model, WebMLElementLabelProvider.INSTANCE);

		IAttribute attr = (IAttribute) model;
		setIcon(WebMLElementLabelProvider.INSTANCE.getImage(attr));
		// The text ends with three spaces after the type; with exposed data-service info a
		// non-empty db:column is appended in brackets, and the server property only when the
		// column is empty, so column C yields "name: type    [C]".
		String txt = WebMLElementLabelProvider.INSTANCE.getText(model) + ": "
			+ WebMLElementLabelProvider.getAttributeTypeText(attr) + "   ";
		if(DomainClassFigure.SHOW_EXPOSED_DS_INFO) {
			String column = attr.valueOf("@db:column");
			if(!Strings.isNullOrEmpty(column)) {
				txt = txt + " [" + column + "]";
			} else {
				String serverProperty = attr.valueOf("@serverProperty");
				if(!Strings.isNullOrEmpty(serverProperty)) {
					txt = txt + " [" + serverProperty + "]";
				}
			}
		}
		setText(txt);

		// An attribute counts as derived when it has a derivation query or a non-empty db:table;
		// derived ones are italic, keys are bold only while exposed data-service info is shown,
		// and a derived key gets bold italic.
		boolean derived = attr.hasDerivationQuery() || !"".equals(attr.valueOf("@db:table"));
		if(DomainClassFigure.SHOW_EXPOSED_DS_INFO && attr.isKey()) {
			if(derived) {
				setFont(FontHelper.BOLD_ITALIC_FONT);
			} else {
				setFont(FontHelper.BOLD_FONT);
			}
		} else {
			if(derived) {
				setFont(FontHelper.ITALIC_FONT);
			} else {
				setFont(FontHelper.BASE_FONT);
			}
		}
		
		repaint();
	}

	/**
	 * Black is forced for this paint and the caller's foreground restored in finally, so whatever
	 * color the caller set never reaches the label text.
	 */
	@Override
	public final void paint(Graphics graphics) {
		Color foregroundColor = graphics.getForegroundColor();
		try {
			graphics.setForegroundColor(ColorConstants.black);
			super.paint(graphics);
		} finally {
			graphics.setForegroundColor(foregroundColor);
		}
	}

	public final IFigure getContentPane() {
		return this;
	}

	public void dispose() {
	}

	/**
	 * Puts the direct-edit control at the label's text position in absolute coordinates, adjusted
	 * to the canvas, sized to the text's preferred size plus 10 pixels wide and 1 high; it always
	 * reports that it handled placement.
	 */
	public final boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
		Text text = DefaultDirectEditManager.getCellEditorText(cellEditor);
		Point pref = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		org.eclipse.draw2d.geometry.Point loc = getLocation().getCopy().translate(getTextLocation());
		translateToAbsolute(loc);
		loc = DirectEditManager2.relocateToFigureCanvas(loc, cellEditor, text);
		cellEditor.getControl().setBounds(loc.x, loc.y, pref.x + 10, pref.y + 1);
		return true;
	}

	/**
	 * Only ConnectionAnchor is answered: starting two levels up, it climbs until a figure whose
	 * class is exactly DomainClassFigure or DomainClassFigureOld, so subclasses do not stop it,
	 * and returns that figure's adapter. It relies on such an ancestor existing; other adapter
	 * types, or no parent, give null.
	 */
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		if (adapter == ConnectionAnchor.class) {
			IFigure entityContentPaneFigure = getParent();
			if (entityContentPaneFigure != null) {
				IFigure parentFigure = entityContentPaneFigure.getParent();
				while (parentFigure.getClass() != DomainClassFigureOld.class && parentFigure.getClass() != DomainClassFigure.class) {
					parentFigure = parentFigure.getParent();
				}
				if (parentFigure instanceof IAdaptable) {
					return ((IAdaptable) parentFigure).getAdapter(adapter);
				} else {
					return null;
				}
			}
		}
		return null;
	}

	public final IFigure getFigureForBorder() {
		return this;
	}

	public void fillCustomCommentContent(IFigure contentFigure, IMFElement model) {
	}

	public void fillExtraTitleCommentContent(IFigure extraTitleFigure,
			IMFElement model) {
		// Delegates to the shared domain-class helper, so the model passed must be an IAttribute.
		DomainClassFigureHelper.fillExtraTitleCommentContent(extraTitleFigure, (IAttribute)model);
	}

	public void fillCustomCommentHeader(Label[] titleFigures, IMFElement model, ILabelProvider labelProvider) {
		CommentableFigureHelper.fillDefaultCommentHeader(titleFigures, model, labelProvider);
	}

	public void updateFigure(IMFElement model, GraphicalViewer editPartViewer) {		
	}

	/**
	 * Always asks for the tooltip to be recomputed; update also sets it from the comment each time
	 * it runs.
	 */
	public boolean requireRecomputeToolTip(IMFElement model) {
		return true;
	}

	public void initToolTip(IMFElement model) {
	}

	public final String getCommentXPath(IMFRootElement root) {
		return WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(root);
	}

}
