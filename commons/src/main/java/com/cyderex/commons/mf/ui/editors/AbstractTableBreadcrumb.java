package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.swt.AbstractCustomDropDown;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;

/**
 * The breadcrumb of a graph editor: its items name the elements from the editor's input up to the
 * root, with the label provider's text and image; choosing an element opens it in the editor.
 * The drop-downs of its items list only the direct children of an element, as a table.
 */
public abstract class AbstractTableBreadcrumb extends AbstractTreeBreadcrumb {

	protected AbstractTableBreadcrumb(MFGraphEditor graphEditor, IMFElementLabelProvider labelProvider) {
		super(graphEditor, labelProvider);
	}

	@Override
	protected AbstractCustomDropDown.ICustomDropDownInput computeControlInput(final IMFElement element) {
		final AbstractCustomDropDown.ICustomDropDownInput tree = super.computeControlInput(element);
		return new com.cyderex.commons.mf.ui.swt.TreeCustomDropDown.ITreeCustomDropDownInput() {

			@Override
			public Object getRoot() {
				return element;
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				return parentElement == element ? element.getChildren().toArray() : new Object[0];
			}

			@Override
			public Object getParent(Object child) {
				return child == element ? null : element;
			}

			@Override
			public int size() {
				return tree.size();
			}

			@Override
			public boolean isEmpty() {
				return tree.isEmpty();
			}

			@Override
			public int getPreferredVisibleRows() {
				return tree.getPreferredVisibleRows();
			}
		};
	}
}
