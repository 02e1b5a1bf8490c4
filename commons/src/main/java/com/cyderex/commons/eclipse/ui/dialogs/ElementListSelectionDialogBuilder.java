/*
 * Collects the settings of an ElementListSelectionDialog through chained setters, each returning
 * the builder, and applies them only in build(). Any setting left unset gets a default there, so
 * the setters can be called in any order or not at all, and one builder can build several dialogs.
 */
package com.cyderex.commons.eclipse.ui.dialogs;

import java.util.Collection;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

import com.cyderex.commons.eclipse.ui.Workbenches;

public class ElementListSelectionDialogBuilder {

	private Shell shell;
	private String title;
	private String message;
	/**
	 * Starts empty, and both items() overloads turn null into an empty array, so build() never
	 * passes a null element array.
	 */
	private Object[] items = new Object[0];
	private ILabelProvider labelProvider;
	private boolean multiple = true;

	public ElementListSelectionDialogBuilder shell(Shell shell) {
		this.shell = shell;
		return this;
	}

	public ElementListSelectionDialogBuilder title(String title) {
		this.title = title;
		return this;
	}

	public ElementListSelectionDialogBuilder message(String message) {
		this.message = message;
		return this;
	}

	public ElementListSelectionDialogBuilder items(Object[] items) {
		// Cloned so that later changes to the caller's array don't change the list this builder
		// shows.
		this.items = items != null ? items.clone() : new Object[0];
		return this;
	}

	public ElementListSelectionDialogBuilder items(Collection<?> items) {
		this.items = items != null ? items.toArray() : new Object[0];
		return this;
	}

	public ElementListSelectionDialogBuilder labelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
		return this;
	}

	public ElementListSelectionDialogBuilder singleSelection() {
		this.multiple = false;
		return this;
	}

	public ElementListSelectionDialogBuilder multiSelection() {
		this.multiple = true;
		return this;
	}

	public ElementListSelectionDialog build() {
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(
				shell != null ? shell : Workbenches.getActiveShell(),
				labelProvider != null ? labelProvider : new LabelProvider());
		// Title and message are set only when given, so the dialog otherwise keeps its own
		// defaults.
		if (title != null) {
			dialog.setTitle(title);
		}
		if (message != null) {
			dialog.setMessage(message);
		}
		dialog.setElements(items);
		dialog.setMultipleSelection(multiple);
		return dialog;
	}
}
