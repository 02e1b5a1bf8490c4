/*
 * Collects a parent shell, title, message, items and label provider, and build makes a JFace
 * ListSelectionDialog listing each item with a check box. Unset values get defaults: no items
 * gives an empty list, no label provider gives a LabelProvider showing toString, and no message
 * gives an empty string.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import java.util.Arrays;
import java.util.Collection;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListSelectionDialog;

import com.cyderex.commons.eclipse.ui.Workbenches;

public class CheckedListSelectionDialogBuilder {

	private Shell shell;
	private String title;
	private String message;
	/**
	 * Null items are replaced by an empty list, so the dialog input is never null.
	 */
	private Collection<?> items = java.util.Collections.emptyList();
	private ILabelProvider labelProvider;

	public CheckedListSelectionDialogBuilder shell(Shell shell) {
		this.shell = shell;
		return this;
	}

	public CheckedListSelectionDialogBuilder title(String title) {
		this.title = title;
		return this;
	}

	public CheckedListSelectionDialogBuilder message(String message) {
		this.message = message;
		return this;
	}

	public CheckedListSelectionDialogBuilder items(Collection<?> items) {
		this.items = items != null ? items : java.util.Collections.emptyList();
		return this;
	}

	public CheckedListSelectionDialogBuilder items(Object[] items) {
		// Arrays.asList wraps the array without copying, so changing the array before build
		// changes the items shown.
		return items(items != null ? Arrays.asList(items) : null);
	}

	public CheckedListSelectionDialogBuilder labelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
		return this;
	}

	@SuppressWarnings("deprecation")
	public ListSelectionDialog build() {
		// ArrayContentProvider takes the collection as input and lists its elements in iteration
		// order.
		ListSelectionDialog dialog = new ListSelectionDialog(shell != null ? shell : Workbenches.getActiveShell(),
				items, ArrayContentProvider.getInstance(), labelProvider != null ? labelProvider : new LabelProvider(),
				message != null ? message : "");
		if (title != null) {
			dialog.setTitle(title);
		}
		return dialog;
	}
}
