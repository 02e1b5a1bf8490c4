/*
 * Collects settings for an ElementTreeSelectionDialog through chained setters and creates a new
 * dialog on each build(). Only the settings that were given are applied, so the dialog's own
 * defaults hold for the rest. Without a shell, the active shell from Workbenches is used. Without
 * a label provider, a plain LabelProvider is used. The content provider is passed on as given.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

import com.cyderex.commons.eclipse.ui.Workbenches;

public class TreeSelectionDialogBuilder {

	private Shell shell;
	private String title;
	private String message;
	private ITreeContentProvider contentProvider;
	private ILabelProvider labelProvider;
	private Object root;
	/**
	 * Multiple selection is on unless singleSelection() is called.
	 */
	private boolean multiple = true;
	private ViewerComparator comparator;
	private ISelectionStatusValidator validator;
	/**
	 * Null until autoExpandLevel is called; the viewer is then left as the superclass creates it.
	 */
	private Integer autoExpandLevel;

	public TreeSelectionDialogBuilder shell(Shell shell) {
		this.shell = shell;
		return this;
	}

	public TreeSelectionDialogBuilder title(String title) {
		this.title = title;
		return this;
	}

	public TreeSelectionDialogBuilder message(String message) {
		this.message = message;
		return this;
	}

	public TreeSelectionDialogBuilder contentProvider(ITreeContentProvider contentProvider) {
		this.contentProvider = contentProvider;
		return this;
	}

	public TreeSelectionDialogBuilder labelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
		return this;
	}

	/** The input of the tree. */
	public TreeSelectionDialogBuilder root(Object root) {
		this.root = root;
		return this;
	}

	public TreeSelectionDialogBuilder singleSelection() {
		this.multiple = false;
		return this;
	}

	public TreeSelectionDialogBuilder multiSelection() {
		this.multiple = true;
		return this;
	}

	public TreeSelectionDialogBuilder comparator(ViewerComparator comparator) {
		this.comparator = comparator;
		return this;
	}

	public TreeSelectionDialogBuilder validator(ISelectionStatusValidator validator) {
		this.validator = validator;
		return this;
	}

	/** Levels to expand on opening; AbstractTreeViewer.ALL_LEVELS (-1) for all. */
	public TreeSelectionDialogBuilder autoExpandLevel(int level) {
		this.autoExpandLevel = level;
		return this;
	}

	public ElementTreeSelectionDialog build() {
		// The level is copied into a final local so the anonymous subclass uses the value fixed at
		// build time, not a later value of the builder field.
		final Integer expandLevel = autoExpandLevel;
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
				shell != null ? shell : Workbenches.getActiveShell(),
				labelProvider != null ? labelProvider : new LabelProvider(), contentProvider) {
			@Override
			protected TreeViewer createTreeViewer(Composite parent) {
				// The expansion is done right after the superclass creates the viewer, so it
				// applies to the tree as first shown.
				TreeViewer viewer = super.createTreeViewer(parent);
				if (expandLevel != null) {
					viewer.expandToLevel(expandLevel);
				}
				return viewer;
			}
		};
		if (title != null) {
			dialog.setTitle(title);
		}
		if (message != null) {
			dialog.setMessage(message);
		}
		// The root is passed as is, null included. It becomes the input handed to the content
		// provider.
		dialog.setInput(root);
		dialog.setAllowMultiple(multiple);
		if (comparator != null) {
			dialog.setComparator(comparator);
		}
		if (validator != null) {
			dialog.setValidator(validator);
		}
		return dialog;
	}
}
