package com.cyderex.commons.mf.ui.editors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import com.cyderex.commons.mf.IMFElement;

/**
 * A breadcrumb item drawn as [left arrow] [image and text] [right arrow]: the left arrow drops
 * down the children of the item's parent (the item and its siblings), the right arrow the item's
 * own children, and a click on the text shows the element. The outermost item hides its left
 * arrow; the innermost shows its right arrow.
 */
public abstract class AbstractMFBreadcrumbItem implements IMFBreadcrumbItem {

	private static final String ARROW = "\u25B8";

	private final IMFElement element;

	private final IMFElement parentElement;

	private boolean leftArrow = true;

	private boolean rightArrow;

	private Composite control;

	protected AbstractMFBreadcrumbItem(IMFElement element, IMFElement parentElement) {
		this.element = element;
		this.parentElement = parentElement;
	}

	@Override
	public IMFElement getElement() {
		return element;
	}

	@Override
	public IMFElement getParentElement() {
		return parentElement;
	}

	public void showLeftArrow(boolean show) {
		this.leftArrow = show;
	}

	public void showRightArrow(boolean show) {
		this.rightArrow = show;
	}

	public boolean isLeftArrowShown() {
		return leftArrow;
	}

	public boolean isRightArrowShown() {
		return rightArrow;
	}

	protected abstract String getText();

	protected abstract Image getImage();

	/** Opens the drop-down of the children of the element under the arrow. */
	protected abstract void openDropDown(IMFElement parent, Control arrow, Point location);

	/** Shows the element (the item's text was clicked). */
	protected abstract void jumpTo(IMFElement element);

	@Override
	public Control createControl(Composite parent) {
		dispose();
		control = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(0, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 1;
		control.setLayout(layout);
		if (leftArrow && parentElement != null) {
			createArrow(parentElement);
		}
		CLabel label = new CLabel(control, SWT.NONE);
		label.setText(getText() != null ? getText() : "");
		label.setImage(getImage());
		label.setToolTipText(label.getText());
		label.addListener(SWT.MouseUp, event -> {
			if (event.button == 1) {
				jumpTo(element);
			}
		});
		layout.numColumns++;
		if (rightArrow) {
			createArrow(element);
		}
		return control;
	}

	private void createArrow(final IMFElement dropDownParent) {
		final Label arrow = new Label(control, SWT.NONE);
		arrow.setText(ARROW);
		arrow.addListener(SWT.MouseDown, event -> {
			if (event.button == 1) {
				openDropDown(dropDownParent, arrow, new Point(0, arrow.getSize().y));
			}
		});
		((GridLayout) control.getLayout()).numColumns++;
	}

	public Control getControl() {
		return control;
	}

	@Override
	public void dispose() {
		if (control != null && !control.isDisposed()) {
			control.dispose();
		}
		control = null;
	}
}
