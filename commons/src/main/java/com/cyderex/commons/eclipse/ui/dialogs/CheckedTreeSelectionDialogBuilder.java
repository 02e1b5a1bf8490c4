/*
 * Collects settings for a CheckedTreeSelectionDialog and applies them in build: shell and
 * providers go to the constructor, then title, message, input, container mode and comparator are
 * set on the dialog. An unset title, message or comparator leaves the dialog's own default; an
 * unset label provider becomes a plain LabelProvider. The content provider and root are passed as
 * they are, so both are meant to be set before build.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.CheckedTreeSelectionDialog;

import com.cyderex.commons.eclipse.ui.Workbenches;

public class CheckedTreeSelectionDialogBuilder {

	private Shell shell;
	private String title;
	private String message;
	/**
	 * Supplies the top elements of the root and the children of each node in the tree.
	 */
	private ITreeContentProvider contentProvider;
	private ILabelProvider labelProvider;
	/**
	 * Passed to the dialog as its input, from which the content provider gets the top elements.
	 */
	private Object root;
	private boolean containerMode;
	private ViewerComparator comparator;

	public CheckedTreeSelectionDialogBuilder shell(Shell shell) {
		this.shell = shell;
		return this;
	}

	public CheckedTreeSelectionDialogBuilder title(String title) {
		this.title = title;
		return this;
	}

	public CheckedTreeSelectionDialogBuilder message(String message) {
		this.message = message;
		return this;
	}

	public CheckedTreeSelectionDialogBuilder contentProvider(ITreeContentProvider contentProvider) {
		this.contentProvider = contentProvider;
		return this;
	}

	public CheckedTreeSelectionDialogBuilder labelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
		return this;
	}

	public CheckedTreeSelectionDialogBuilder root(Object root) {
		this.root = root;
		return this;
	}

	/** Checking a parent checks its children, and a partly checked parent is grayed. */
	public CheckedTreeSelectionDialogBuilder containerMode(boolean containerMode) {
		this.containerMode = containerMode;
		return this;
	}

	public CheckedTreeSelectionDialogBuilder comparator(ViewerComparator comparator) {
		this.comparator = comparator;
		return this;
	}

	public CheckedTreeSelectionDialog build() {
		CheckedTreeSelectionDialog dialog = new CheckedTreeSelectionDialog(
				shell != null ? shell : Workbenches.getActiveShell(),
				labelProvider != null ? labelProvider : new LabelProvider(), contentProvider);
		if (title != null) {
			dialog.setTitle(title);
		}
		if (message != null) {
			dialog.setMessage(message);
		}
		dialog.setInput(root);
		// Always applied, so the default false leaves each check box independent of its parent.
		dialog.setContainerMode(containerMode);
		if (comparator != null) {
			dialog.setComparator(comparator);
		}
		return dialog;
	}
}
