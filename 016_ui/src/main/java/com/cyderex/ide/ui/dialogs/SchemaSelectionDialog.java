/*
 * Asks the user to pick one default database schema from a list, with an optional Ignore button.
 * createSelectionComponent builds a single-selection table sorted by schema name and wires
 * double-click and selection listeners to the OK button. OK stays disabled until a row is
 * selected. Ignore sets the skip flag and then confirms, and computeResult then leaves the
 * selection result unset.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.ui.WebMLImages;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Schemas selection dialog
 */
public class SchemaSelectionDialog extends SelectionStatusDialog {
	private List<ISchema> schemas;

	private TableViewer viewer;
	
	private String description;
	private boolean showIgnoreButton;
	/**
	 * Set only by the Ignore button; tells computeResult not to record a selection.
	 */
	private boolean skip = false;

	public SchemaSelectionDialog(Shell parent, List<ISchema> schemas,
			boolean showIgnoreButton) {
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setTitle("Default database schema missing");
		description = "Choose the default database schema:";
		this.schemas = schemas;
		this.showIgnoreButton = showIgnoreButton;
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		selComponent.setLayoutData(gd);
		return area;
	}

	private Composite createSelectionComponent(Composite parent) {
		Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		selComponent.setLayout(layout);

		Label label = DialogUtils.createLabel(selComponent, description, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		label.setLayoutData(gd);

		Table table = DialogUtils.createTable(selComponent,
				SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		// The table's width hint is 50 characters, wider than its single 40-character column.
		int colWidth = convertWidthInCharsToPixels(50);
		table.setHeaderVisible(false);
		TableColumn col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setWidth(convertWidthInCharsToPixels(40));
		table.setFont(JFaceResources.getDialogFont());
		gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = colWidth;
		gd.heightHint = convertHeightInCharsToPixels(20);
		table.setLayoutData(gd);
		viewer = new TableViewer(table);
		viewer.setLabelProvider(new LabelProvider());
		viewer.setContentProvider(new ArrayContentProvider()); 
		// Rows are sorted without regard to case, using the text from the label provider below.
		viewer.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER));
		viewer.setInput(schemas);
		// Double-clicking a row confirms it directly, just like pressing OK.
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {				
				okPressed();
			}
		});
		// Any selection change enables OK; nothing in this class disables it again.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				getOkButton().setEnabled(true);
			}
		});
		return selComponent;
	}

	/**
	 * OK is created disabled, so the dialog cannot be confirmed before a schema is selected.
	 */
	protected final void createButtonsForButtonBar(Composite parent) {
        // create OK and Cancel buttons by default
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false).setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        // The Ignore button is added only when the constructor asked for it.
        if (showIgnoreButton) {
        	createButton(parent, IDialogConstants.IGNORE_ID, IDialogConstants.IGNORE_LABEL, false).addListener(SWT.Selection, new Listener() {
        		public void handleEvent(Event event) {
        			// The flag must be set before okPressed so that computeResult sees it.
        			skip = true;
        			okPressed();
        		}
        	});
        }
    }	
	
	/**
	 * Takes effect only if it is called before the dialog area is built, because
	 * createSelectionComponent reads the field once.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * When skip is set, no selection result is recorded, even if a row is selected.
	 */
	protected void computeResult() {
		if (!skip) {
			setSelectionResult(((IStructuredSelection) viewer.getSelection()).toArray());
		}
	}
	
	private class LabelProvider extends org.eclipse.jface.viewers.LabelProvider {
		public Image getImage(Object element) {
			return WebMLImages.DB_SCHEMA.get();
		}

		public String getText(Object element) {
			if (element instanceof ISchema) {
				ISchema schema = (ISchema) element;
				return schema.valueOf("@name");
			}
			return super.getText(element);
		}
	}
}
