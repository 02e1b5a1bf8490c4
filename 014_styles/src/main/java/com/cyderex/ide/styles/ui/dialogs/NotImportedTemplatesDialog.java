/*
 * Shows a resizable message dialog listing template files that failed to import, one row per map
 * entry, with the file name and the exception's class. Picking a row puts that exception's message
 * into a read-only text area below the table. The table rows come from the map's entry set through
 * TableContentProvider, and TableLabelProvider turns each entry into the two column texts.
 */
package com.cyderex.ide.styles.ui.dialogs;

import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * A dialog that displays the templates that could not be imported,
 * together with their exceptions.
 */
public class NotImportedTemplatesDialog extends MessageDialog {

	/**
	 * Each entry, a template file with the exception raised for it, becomes one table row; the map
	 * is stored as given.
	 */
	private Map<File, Exception> dialogInput;

	private Composite selComponent;

	/**
	 * Creates the dialog.
	 * 
	 * @param parent
	 *            The parent shell.
	 * 
	 * @param dialogInput
	 *            The not imported template files with their exceptions.
	 */
	public NotImportedTemplatesDialog(Shell parent, Map<File, Exception> dialogInput) {
		// No image, MessageDialog.NONE and a single "Ok" button at index 0, which is also the
		// default button.
		super(parent, "Not Imported Templates", null, "The following templates wasn't imported. Click on the template to see the exception.",
				MessageDialog.NONE, new String[] { "Ok" }, 0);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.dialogInput = dialogInput;
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		selComponent.setLayoutData(gd);
		return area;
	}

	private Composite createSelectionComponent(Composite parent) {
		final Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Two columns, so the widgets given horizontalSpan 2 below fill a whole row.
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;

		Table table = new Table(composite, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		// Preferred size of about 90 characters by 15 lines, matching the two column widths of 50
		// and 40 characters.
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 90);
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite, 15);
		table.setLayoutData(gd);

		TableColumn column = new TableColumn(table, SWT.LEFT, 0);
		column.setWidth(DialogUtils.convertWidthInCharsToPixels(composite, 50));
		column.setText("Template");

		column = new TableColumn(table, SWT.LEFT, 1);
		column.setWidth(DialogUtils.convertWidthInCharsToPixels(composite, 40));
		column.setText("Exception");

		final TableViewer tableViewer = new TableViewer(table);
		tableViewer.setContentProvider(new TableContentProvider());
		// A plain ViewerComparator sorts rows by getText, which TableLabelProvider leaves as the
		// entry's toString, so rows are ordered by the file path.
		tableViewer.setComparator(new ViewerComparator());
		tableViewer.setLabelProvider(new TableLabelProvider());
		tableViewer.setInput(dialogInput);

		Label label2 = new Label(composite, SWT.NONE);
		label2.setText("Script:");
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		label2.setLayoutData(gd);

		// Read-only wrapped text showing the message of the exception in the selected row.
		final Text text = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 70);
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite, 10);
		text.setLayoutData(gd);
		text.setEditable(false);
		
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// The table is single-selection, so the first element is the only one; the cast
				// holds because the content provider supplies Map entries.
				IStructuredSelection selection = (IStructuredSelection)tableViewer.getSelection();
				if (!selection.isEmpty()) {
					Map.Entry<File, Exception> entry = (Map.Entry<File, Exception>)selection.getFirstElement();
					String message = entry.getValue().getMessage();
					// Exceptions with no message clear the text area instead of showing "null".
					text.setText(message != null ? message : "");
				} else {
					text.setText("");
				}
			}
		});
		
		// The help context id follows the class name, e.g.
		// com.cyderex.ide.ui.NotImportedTemplatesDialog, so renaming the class changes it.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui." + getClass().getSimpleName());
		return composite;
	}

	protected void computeResult() {
	}

	protected void okPressed() {
	}

	private final static class TableContentProvider implements IStructuredContentProvider {
		public Object[] getElements(Object inputElement) {
			// Any input that is not a Map gives an empty table.
			if (inputElement instanceof Map<?, ?>) {
				return ((Map<?, ?>) inputElement).entrySet().toArray();
			}
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	private static final class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
		public String getColumnText(Object element, int columnIndex) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) element;
			if (columnIndex == 0) {
				// Only the file's name is shown, not its directory; the full path is visible only
				// through the sort order.
				return ((File) entry.getKey()).getName();
			}
			// Shows the exception's class, such as "java.io.IOException"; its message appears only
			// in the text area.
			return entry.getValue().getClass().getCanonicalName();
		}

		public Image getColumnImage(Object element, int columnIndex) {
			// Uses the inherited getImage, which gives no image unless it is overridden, so
			// neither column shows an icon.
			return getImage(element);
		}
	}
}
