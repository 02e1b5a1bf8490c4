package com.cyderex.ide.ui.expressioneditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * One item of an expression shown in the desktop: an operand, an operator or a bracket. The items
 * are the children of the desktop's content composite, in the order of the expression. A click
 * selects the item (with Ctrl it is added to the selection); a selected item is framed.
 */
public abstract class AbstractEditorItem extends Composite {

	private final ExpressionEditorDesktop desktop;

	private boolean selected;

	protected AbstractEditorItem(ExpressionEditorDesktop desktop, int style) {
		super(desktop.getContentComposite(), style);
		this.desktop = desktop;
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				if (selected) {
					Rectangle area = getClientArea();
					e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
					e.gc.setLineWidth(2);
					e.gc.drawRectangle(area.x + 1, area.y + 1, area.width - 2, area.height - 2);
				}
			}
		});
	}

	public ExpressionEditorDesktop getDesktop() {
		return desktop;
	}

	/** The value of the item in the expression. */
	public abstract String getValue();

	/** The readable text of the item. */
	public String getLabel() {
		return getValue();
	}

	/** What the item tells when it is the only one selected. */
	public String getMessageContribution() {
		return getLabel();
	}

	public boolean isSelected() {
		return selected;
	}

	/** Marks the item selected or not; the desktop is told by selectionChanged. */
	public void select(boolean select) {
		if (selected != select) {
			selected = select;
			if (!isDisposed()) {
				redraw();
			}
		}
	}

	/** Makes a click on the control select this item. */
	protected final void hookSelection(Control control) {
		control.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				boolean add = (e.stateMask & SWT.MOD1) != 0;
				if (!add) {
					desktop.clearSelection();
				}
				select(!(add && selected));
				desktop.selectionChanged();
			}
		});
	}

	protected Composite createComposite(Composite parent, int style) {
		Composite composite = new Composite(parent, style);
		hookSelection(composite);
		return composite;
	}

	/**
	 * Removes the item from the expression; with notify the expression is cleaned and its change
	 * told.
	 */
	public void removeItem(boolean notify) {
		select(false);
		dispose();
		if (notify) {
			desktop.removeInvalidItems();
			desktop.fireItemChanged(null);
		}
	}

	/** Puts the item at the end of the expression. */
	public void moveToEnd() {
		moveBelow(null);
	}

	public static void moveToEnd(List<AbstractEditorItem> items) {
		for (AbstractEditorItem item : items) {
			item.moveToEnd();
		}
	}

	/**
	 * Swaps two blocks of items of the same expression (the selection and the block next to it);
	 * what stands between them stays in place.
	 */
	public static void invert(List<AbstractEditorItem> selection, List<AbstractEditorItem> blockToInvert) {
		if (selection.isEmpty() || blockToInvert.isEmpty()) {
			return;
		}
		List<Control> children = Arrays.asList(selection.get(0).getParent().getChildren());
		boolean selectionFirst = children.indexOf(selection.get(0)) < children.indexOf(blockToInvert.get(0));
		List<AbstractEditorItem> first = selectionFirst ? selection : blockToInvert;
		List<AbstractEditorItem> second = selectionFirst ? blockToInvert : selection;
		int firstStart = children.indexOf(first.get(0));
		int firstEnd = children.indexOf(first.get(first.size() - 1));
		int secondStart = children.indexOf(second.get(0));
		int secondEnd = children.indexOf(second.get(second.size() - 1));
		List<Control> order = new ArrayList<Control>(children.subList(0, firstStart));
		order.addAll(second);
		order.addAll(children.subList(firstEnd + 1, secondStart));
		order.addAll(first);
		order.addAll(children.subList(secondEnd + 1, children.size()));
		for (Control control : order) {
			control.moveBelow(null);
		}
	}
}
