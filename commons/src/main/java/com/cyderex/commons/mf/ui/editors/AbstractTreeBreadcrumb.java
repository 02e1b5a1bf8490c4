package com.cyderex.commons.mf.ui.editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.swt.AbstractCustomDropDown;
import com.cyderex.commons.mf.ui.swt.TreeCustomDropDown;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;

/**
 * The breadcrumb of a graph editor: its items name the elements from the editor's input up to the
 * root, with the label provider's text and image; choosing an element opens it in the editor.
 * The drop-downs of its items show a tree of the elements that can have children.
 */
public abstract class AbstractTreeBreadcrumb implements IMFBreadcrumb {

	protected final MFGraphEditor graphEditor;
	protected final IMFElementLabelProvider labelProvider;

	private final List<IMFBreadcrumbItem> items = new ArrayList<IMFBreadcrumbItem>();

	private AbstractCustomDropDown dropDown;

	protected AbstractTreeBreadcrumb(MFGraphEditor graphEditor, IMFElementLabelProvider labelProvider) {
		this.graphEditor = graphEditor;
		this.labelProvider = labelProvider;
	}

	/** Whether the element's children are offered below it (and it can be an editor input). */
	protected boolean canHaveChildren(IMFElement element) {
		return !element.getChildren().isEmpty();
	}

	/**
	 * The editor input for a chosen element: the nearest element, from it upwards, that can have children or is the
	 * element the page was made for (its own input, as a definitions bag is).
	 */
	protected IMFElement computeNewGraphEditorInputElement(IMFElement after) {
		IMFElement element = after;
		while (element != null && !canHaveChildren(element)
				&& (graphEditor == null || element != graphEditor.getGraphEditorElement())) {
			element = element.getParentElement();
		}
		return element;
	}

	/** Whether the bar is painted with a gradient (else with its parent's background). */
	protected boolean useGradientLayout() {
		return true;
	}

	@Override
	public Composite createBreadcrumbBar(Composite parent) {
		final Composite bar = new Composite(parent, SWT.NONE);
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		layout.wrap = false;
		layout.center = true;
		layout.spacing = 2;
		layout.marginTop = 2;
		layout.marginBottom = 2;
		bar.setLayout(layout);
		if (useGradientLayout()) {
			bar.setBackgroundMode(SWT.INHERIT_FORCE);
			bar.addListener(SWT.Paint, event -> {
				Rectangle area = bar.getClientArea();
				GC gc = event.gc;
				gc.setForeground(bar.getDisplay().getSystemColor(SWT.COLOR_WHITE));
				gc.setBackground(bar.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				gc.fillGradientRectangle(area.x, area.y, area.width, area.height, true);
			});
		}
		return bar;
	}

	@Override
	public void setVisible(boolean visible, Composite breadcrumbBar, IMFElement graphEditorElement,
			IMFElement graphEditorInputElement) {
		disposeItems();
		if (breadcrumbBar == null || breadcrumbBar.isDisposed()) {
			return;
		}
		if (visible) {
			List<IMFBreadcrumbItem> created = createMFBreadcrumbItems(graphEditorElement, graphEditorInputElement);
			if (created != null) {
				items.addAll(created);
			}
			// the items run from the innermost element: the outermost is shown first
			for (int i = items.size() - 1; i >= 0; i--) {
				items.get(i).createControl(breadcrumbBar);
			}
		}
		breadcrumbBar.setVisible(visible);
		breadcrumbBar.layout(true, true);
		if (breadcrumbBar.getParent() != null) {
			breadcrumbBar.getParent().layout(true);
		}
	}

	/**
	 * The items from the input element up through its parents to the editor's element (or the
	 * root), innermost first; null when either element is missing.
	 */
	protected List<IMFBreadcrumbItem> createMFBreadcrumbItems(IMFElement graphEditorElement,
			IMFElement graphEditorInputElement) {
		if (graphEditorElement == null || graphEditorInputElement == null) {
			return null;
		}
		List<IMFBreadcrumbItem> result = new ArrayList<IMFBreadcrumbItem>();
		for (IMFElement element = graphEditorInputElement; element != null; element = element.getParentElement()) {
			result.add(createMFBreadcrumbItem(element, element.getParentElement()));
			if (element == graphEditorElement) {
				break;
			}
		}
		if (!result.isEmpty()) {
			((AbstractMFBreadcrumbItem) result.get(result.size() - 1)).showLeftArrow(false);
			((AbstractMFBreadcrumbItem) result.get(0)).showRightArrow(true);
		}
		return result;
	}

	/** An item naming the element with the label provider; its arrows open this breadcrumb's drop-downs. */
	protected IMFBreadcrumbItem createMFBreadcrumbItem(final IMFElement element, IMFElement parent) {
		return new AbstractMFBreadcrumbItem(element, parent) {

			@Override
			protected String getText() {
				return labelProvider != null ? labelProvider.getText(element) : String.valueOf(element);
			}

			@Override
			protected Image getImage() {
				return labelProvider != null ? labelProvider.getImage(element) : null;
			}

			@Override
			protected void openDropDown(IMFElement dropDownParent, Control arrow, Point location) {
				AbstractTreeBreadcrumb.this.openDropDown(dropDownParent, arrow, location);
			}

			@Override
			protected void jumpTo(IMFElement target) {
				AbstractTreeBreadcrumb.this.jumpTo(target);
			}
		};
	}

	/** The drop-down input for the children of the element: a tree expanding what can have children. */
	protected AbstractCustomDropDown.ICustomDropDownInput computeControlInput(final IMFElement element) {
		return new TreeCustomDropDown.ITreeCustomDropDownInput() {

			@Override
			public Object getRoot() {
				return element;
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				if (!(parentElement instanceof IMFElement)
						|| (parentElement != element && !canHaveChildren((IMFElement) parentElement))) {
					return new Object[0];
				}
				return ((IMFElement) parentElement).getChildren().toArray();
			}

			@Override
			public Object getParent(Object child) {
				return child == element || !(child instanceof IMFElement) ? null : ((IMFElement) child).getParentElement();
			}

			@Override
			public int size() {
				return getChildren(element).length;
			}

			@Override
			public boolean isEmpty() {
				return size() == 0;
			}

			@Override
			public int getPreferredVisibleRows() {
				return size();
			}
		};
	}

	/** Opens the drop-down of the element's children under the arrow; a chosen element is shown. */
	protected void openDropDown(IMFElement element, Control arrow, Point location) {
		closeDropDown();
		AbstractCustomDropDown.ICustomDropDownInput input = computeControlInput(element);
		if (!(input instanceof TreeCustomDropDown.ITreeCustomDropDownInput)) {
			return;
		}
		dropDown = new TreeCustomDropDown((TreeCustomDropDown.ITreeCustomDropDownInput) input,
				labelProvider != null ? labelProvider.getLabelProvider() : null);
		dropDown.setSelectionListener(selected -> {
			if (selected instanceof IMFElement) {
				jumpTo((IMFElement) selected);
			}
		});
		dropDown.open(arrow, location);
	}

	/** Shows the element: the editor's input becomes the nearest element that can have children, and the element is selected. */
	@Override
	public void jumpTo(IMFElement element) {
		IMFElement input = computeNewGraphEditorInputElement(element);
		if (input == null || graphEditor == null) {
			return;
		}
		if (input != graphEditor.getGraphEditorInputElement()) {
			graphEditor.changeInput(input);
		}
		if (input != element && graphEditor.getMultiEditor() != null) {
			graphEditor.getMultiEditor().select(element);
		}
	}

	private void closeDropDown() {
		if (dropDown != null) {
			dropDown.close();
			dropDown = null;
		}
	}

	private void disposeItems() {
		closeDropDown();
		for (IMFBreadcrumbItem item : items) {
			item.dispose();
		}
		items.clear();
	}

	@Override
	public void dispose() {
		disposeItems();
	}
}
