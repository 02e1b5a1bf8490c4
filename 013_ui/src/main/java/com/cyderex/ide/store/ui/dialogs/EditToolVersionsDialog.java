/*
 * Shows the stored tool versions in a sorted, single-selection table with Add, Remove and Refresh
 * buttons. Add and Remove each run a store operation through OperationRunner, with the wizard
 * container as the progress context, and then reload the list through refreshToolVersions. The
 * loaded list is kept in toolVersions. It feeds the table, the name validator for new entries and
 * getToolVersions. After a failed load the list is null, and the table shows a single error status
 * in its place.
 */
package com.cyderex.ide.store.ui.dialogs;

import com.google.common.collect.Lists;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.dialogs.CommonDialog;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.eclipse.ui.dialogs.ErrorDialogBuilder;
import com.cyderex.commons.eclipse.ui.operations.IOperationWithProgress;
import com.cyderex.commons.eclipse.ui.operations.OperationResult;
import com.cyderex.commons.eclipse.ui.operations.OperationRunner;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.eclipse.ui.widgets.LabelBuilder;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.model.IToolVersion;
import com.cyderex.ide.store.ui.operations.StoreOperations;
import com.cyderex.ide.store.ui.viewers.StoreViewers;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

public final class EditToolVersionsDialog extends CommonDialog {

	private TableViewer viewer;
	/**
	 * Last list loaded from the store. It is null until createDialogArea runs, and null again
	 * after a failed load. Add reads it each time it is pressed, so the validator checks names
	 * against the current list.
	 */
	private List<IToolVersion> toolVersions;
	/**
	 * Supplies both the parent shell and the runnable context for every store operation started
	 * from this dialog.
	 */
	private final IWizardContainer wizardContainer;

	public EditToolVersionsDialog(IWizardContainer wizardContainer) {
		super(wizardContainer.getShell(), new DialogConfiguration.Builder()
				.dialogTitle("Edit Tool Versions")
				.areaMessage("Edit available tool versions")
				.buttons(IDialogConstants.OK_ID)
				.build());
		
		this.wizardContainer = wizardContainer;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainArea = (Composite) super.createDialogArea(parent);

		Composite editArea = new Composite(mainArea, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(editArea);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(editArea);

		// SWT.SINGLE keeps the selection to at most one row, which matches the single-element
		// lookups in the Remove handler and the selection listener.
		Table table = new Table(editArea, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer = new TableViewer(table);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(StoreViewers.LABEL_PROVIDER);
		viewer.setSorter(new ViewerSorter());
		GridDataFactory.fillDefaults().grab(true, true).hint(Dialogs.defaultSize(viewer)).applyTo(table);

		Composite buttonArea = new Composite(editArea, SWT.NONE);
		GridDataFactory.fillDefaults().applyTo(buttonArea);
		GridLayoutFactory.fillDefaults().applyTo(buttonArea);

		Button addButton = new Button(buttonArea, SWT.PUSH);
		addButton.setText("Add...");
		GridDataFactory.fillDefaults().grab(true, false).applyTo(addButton);
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				InputDialog dialog = new InputDialog(
						getShell(),
						"Add Tool Version",
						"Enter the name of the new tool version:",
						"",
						new ToolVersionNameValidator(toolVersions));
				if (dialog.open() == InputDialog.OK) {
					// Runs only when the user confirms with OK, so the name has already passed the
					// validator.
					addVersion(dialog.getValue());
				}
			}
		});

		final Button removeButton = new Button(buttonArea, SWT.PUSH);
		removeButton.setText("Remove");
		GridDataFactory.fillDefaults().grab(true, false).applyTo(removeButton);
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The null check covers an empty selection and a row that is not a tool version,
				// such as the error status shown after a failed load.
				IToolVersion version = Objects2.as(Selections.getSingleElement(viewer.getSelection()), IToolVersion.class);
				if (version != null) {
					deleteVersion(version);
				}
			}
		});
		
		// An empty label that acts as a spacer, setting Refresh apart from the Add and Remove
		// buttons.
		Label space = new LabelBuilder().build(buttonArea);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(space);

		Button refreshButton = new Button(buttonArea, SWT.PUSH);
		refreshButton.setText("Refresh");
		GridDataFactory.fillDefaults().grab(true, false).applyTo(refreshButton);
		refreshButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshToolVersions();
			}
		});

		// Keeps Remove enabled only while a tool version is selected.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IToolVersion version = Objects2.as(Selections.getSingleElement(viewer.getSelection()), IToolVersion.class);
				removeButton.setEnabled(version != null);
			}
		});

		// The first load fills the table before the dialog opens. Clearing the selection
		// afterwards fires the listener above, so Remove starts out disabled.
		refreshToolVersions();
		viewer.setSelection(StructuredSelection.EMPTY);
		return mainArea;
	}
	
	/**
	 * Runs nothing if the user cancels the confirmation. After a removal the list is reloaded from
	 * the store, so the table shows what the store holds and not a local edit.
	 */
	private void deleteVersion(IToolVersion toolVersion) {
		boolean confirmed = MessageDialog.openConfirm(
				getShell(),
				"Confirm Delete",
				"Are you sure you want to delete the tool version " + toolVersion.getName() + "?");
		if (confirmed) {
			OperationRunner.runWithContext(StoreOperations.newRemoveToolVersionOperation(toolVersion), wizardContainer);
			refreshToolVersions();
		}
	}
	
	/**
	 * The name comes from the validated input dialog. The reload afterwards lets the new entry
	 * appear in its sorted position.
	 */
	private void addVersion(String name) {
		OperationRunner.runWithContext(StoreOperations.newCreateToolVersionOperation(name), wizardContainer);
		refreshToolVersions();
	}

	private void refreshToolVersions() {
		try {
			IOperationWithProgress<List<IToolVersion>> op = StoreOperations.newRetrieveToolVersionsOperation();
			OperationResult<List<IToolVersion>> result = OperationRunner.runWithContext(op, wizardContainer);
			// The list is read from the operation only when the runner reports success.
			if (result.isOk()) {
				toolVersions = op.get();
				viewer.setInput(toolVersions);
			}
			wizardContainer.run(true, false, op);
			toolVersions = op.get();
			viewer.setInput(toolVersions);
		} catch (InvocationTargetException e) {
			new ErrorDialogBuilder()
					.shell(getShell())
					.message("Unable to retrieve tool versions")
					.exception(e)
					.build().open();

			// With the list null, getToolVersions returns null. A one-element input with the error
			// status keeps the table from looking like an empty but valid list.
			toolVersions = null;
			viewer.setInput(Lists.newArrayList(
					Statuses.getErrorStatus(
							null,
							"Error loading tool versions",
							StoreCore.getDefault().getBundle())));
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * Returns the last loaded list, or null when the last load failed or the dialog area was never
	 * created.
	 */
	public List<IToolVersion> getToolVersions() {
		return toolVersions;
	}
}
