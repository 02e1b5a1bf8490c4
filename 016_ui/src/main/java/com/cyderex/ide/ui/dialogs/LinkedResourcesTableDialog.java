/*
 * Shows a read-only, resizable table of LinkedResourceInfo paths with only an OK button.
 * computeResult does nothing, so choosing rows produces no result. The dialog keeps the caller's
 * list, and refresh re-reads it into the table.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IWebMLElement;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

@Deprecated
public class LinkedResourcesTableDialog extends SelectionStatusDialog {

	private List<LinkedResourceInfo> resources;
	private TableViewer viewer;

	public LinkedResourcesTableDialog(final Shell parent,
			final List<LinkedResourceInfo> resources,
			final IWebMLElement modelElem) {
		super(parent);
		setTitle("Old Resources");
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.resources = resources;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite area = (Composite) super.createDialogArea(parent);
		createSelectionComponent(area);
		return area;
	}

	private void createSelectionComponent(final Composite parent) {
		final Composite client = DialogUtils.createComposite(parent, SWT.NONE);
		client.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				true));
		client.setLayout(new GridLayout(2, false));

		// The table sits in a two-column grid inside the client composite, filling both
		// directions.
		final Table table = DialogUtils.createTable(client, SWT.MULTI
				| SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		table.setFont(JFaceResources.getDialogFont());
		table.setLinesVisible(true);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		table.setLayoutData(gd);
		// The hints are set after setLayoutData but on the same GridData object, so the layout
		// still sees a 50-character by 10-line minimum size.
		gd.widthHint = convertWidthInCharsToPixels(50);
		gd.heightHint = convertHeightInCharsToPixels(10);

		viewer = new TableViewer(table);
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setInput(this.resources);

		setHelpAvailable(false);
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
	}

	@Override
	protected void computeResult() {
		// Do nothing. View only
	}

	/**
	 * The viewer is created with the dialog area, so this only works after the dialog has been
	 * opened.
	 */
	public void refresh() {
		adjustValues();
	}

	private void adjustValues() {
		viewer.setInput(this.resources);
	}

	private static final class TableLabelProvider extends LabelProvider
			implements ITableLabelProvider {

		public TableLabelProvider() {
		}

		public String getColumnText(final Object element, final int columnIndex) {
			// Every column shows the path, and the cast requires the input list to hold only
			// LinkedResourceInfo.
			return ((LinkedResourceInfo) element).getPath();
		}

		public Image getColumnImage(final Object element, final int columnIndex) {
			return null;
		}

	}
}
