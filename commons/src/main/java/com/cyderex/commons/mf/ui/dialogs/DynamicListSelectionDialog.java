/*
 * Edits a private copy of a list in a title-area dialog with a table, an Add button and a Remove
 * button. Setters store texts that are read when the area is built, so the description must be set
 * before open. Add opens an InputDialog checked by the validator and appends its string. Remove
 * deletes the selected entries. Both refresh the table, which shows the same list object. OK
 * snapshots the list into the result array; Cancel leaves the result null.
 */
package com.cyderex.commons.mf.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Edits a list of values: Add asks a new value (checked by the validator), Remove deletes the
 * selected ones. The result is the edited list.
 */
public class DynamicListSelectionDialog extends TitleAreaDialog {

	private final List<Object> values;

	private IBaseLabelProvider labelProvider = new LabelProvider();

	private String title;

	private String description;

	private String inputDialogTitle = "New Value";

	private String inputDialogMessage = "";

	private IInputValidator validator;

	private TableViewer viewer;

	private Object[] result;

	public DynamicListSelectionDialog(Shell shell, List<Object> values, boolean multiSelection, boolean sorted) {
		super(shell);
		// Copied so Add and Remove never change the caller's list; getPreviewResult returns this
		// live copy.
		this.values = new ArrayList<Object>(values);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	public void setLabelProvider(IBaseLabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
		// Before the shell exists the title is only stored; configureShell and createDialogArea
		// apply it later.
		if (getShell() != null) {
			super.setTitle(title);
		}
	}

	public void setDescription(String description) {
		// Read only in createDialogArea, so a description set after the dialog opens is not shown.
		this.description = description;
	}

	public void setInputDialogTitle(String inputDialogTitle) {
		this.inputDialogTitle = inputDialogTitle;
	}

	public void setInputDialogMessage(String inputDialogMessage) {
		this.inputDialogMessage = inputDialogMessage;
	}

	/** Checks a new value; it sees the current list through {@link #getPreviewResult()}. */
	public void setValidator(IInputValidator validator) {
		this.validator = validator;
	}

	/** The list as edited so far. */
	public List<Object> getPreviewResult() {
		return values;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title == null ? "" : title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		super.setTitle(title);
		if (description != null) {
			setMessage(description);
		}
		Composite c = new Composite(area, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer = new TableViewer(c, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Sizes the table to about 12 rows of 50 characters.
		data.heightHint = convertHeightInCharsToPixels(12);
		data.widthHint = convertWidthInCharsToPixels(50);
		viewer.getTable().setLayoutData(data);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(labelProvider);
		// The input is the list itself, so refresh after each change redraws from its current
		// state.
		viewer.setInput(values);
		Composite buttons = new Composite(c, SWT.NONE);
		buttons.setLayout(new GridLayout(1, true));
		Button add = new Button(buttons, SWT.PUSH);
		add.setText("Add...");
		add.addListener(SWT.Selection, e -> {
			InputDialog d = new InputDialog(getShell(), inputDialogTitle, inputDialogMessage, "", validator);
			if (d.open() == Window.OK) {
				// InputDialog returns a String, so every added entry is a String whatever type the
				// initial values had. The validator's non-null errors keep OK disabled in the
				// input dialog.
				values.add(d.getValue());
				viewer.refresh();
			}
		});
		Button remove = new Button(buttons, SWT.PUSH);
		remove.setText("Remove");
		remove.addListener(SWT.Selection, e -> {
			// List.removeAll drops every equal element, not just the selected row: with [a, b, a],
			// selecting one a leaves [b].
			values.removeAll(((IStructuredSelection) viewer.getSelection()).toList());
			viewer.refresh();
		});
		return area;
	}

	@Override
	protected void okPressed() {
		// The result is set only here, so it stays null after Cancel.
		result = values.toArray();
		super.okPressed();
	}

	public Object[] getResult() {
		return result;
	}
}
