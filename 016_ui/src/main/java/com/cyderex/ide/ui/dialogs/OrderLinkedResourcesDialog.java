/*
 * Shows elements in a table and lets the user move the selected rows up or down, returning the
 * whole list in its new order. The list passed to the constructor becomes the viewer input. Each
 * move copies the current input, swaps entries in the copy and sets the copy as the new input.
 * viewer.getInput() therefore holds the current order that the move handlers, updateMoveButtons
 * and computeResult all share, while the caller's list keeps its order. Both buttons start
 * disabled, and updateMoveButtons enables them from the selection after every selection change and
 * every move.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Dialog to reorder a list of linked resources with Up/Down buttons. The
 * result is the whole list in its new order.
 * 
 */
public class OrderLinkedResourcesDialog extends SelectionStatusDialog {
	private TableViewer viewer;
	/**
	 * Every entry must be an IMFElement, because TableLabelProvider casts each one.
	 */
	private List elements;
	/**
	 * Used only when createSelectionComponent builds the label, so setDescription must be called
	 * before the dialog opens.
	 */
	private String description;

	/**
	 * Sets the description above the table viewer displayed to the user.
	 * 
	 * @param description
	 *            the description that should be displayed
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public void setColumnCount(int colCount) {
	}

	public void setColumnHeaders(String[] headers) {
	}

	public void setComparators(ViewerComparator[] comparators) {
	}

	/**
	 * Creates a dialog instance. Note that the dialog will have no visual
	 * representation (no widgets) until it is told to open.
	 * 
	 * @param title
	 *            the dialog title
	 * @param parent
	 *            the parent shell
	 * @param elements
	 *            the elements to order
	 * @param singleSelection
	 *            not used
	 */
	public OrderLinkedResourcesDialog(String title, Shell parent,
			List elements, boolean singleSelection) {
		super(parent);
		setTitle(title);
		this.elements = elements;

		description = "Choose an element:";

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.dialogs.SelectionStatusDialog#createDialogArea(org
	 * .eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite selComponent = createSelectionComponent(area);
		// Lets the label, table and buttons take all extra width and height of the area.
		GridData gd = new GridData(GridData.FILL_BOTH);
		selComponent.setLayoutData(gd);

		return area;
	}

	private Composite createSelectionComponent(Composite parent) {
		Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		selComponent.setLayout(layout);
		Label label = DialogUtils.createLabel(selComponent, description, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// Spanning both columns puts the table and the button column side by side on the next row.
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);

		final Table table = DialogUtils.createTable(selComponent,
				SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		table.setFont(JFaceResources.getDialogFont());
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		// The table asks for room for about 40 characters by 20 rows.
		gd.widthHint = convertWidthInCharsToPixels(40);
		gd.heightHint = convertHeightInCharsToPixels(20);
		table.setLayoutData(gd);

		viewer = new TableViewer(table);
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());

		viewer.setInput(elements);

		Composite buttonComposite = DialogUtils.createComposite(selComponent, SWT.NONE);
		gd = new GridData(GridData.FILL_VERTICAL);
		buttonComposite.setLayoutData(gd);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonComposite.setLayout(layout);
		final Button upButton = DialogUtils.createButton(buttonComposite, "Up");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		upButton.setLayoutData(gd);
		upButton.setEnabled(false);
		final Button downButton = DialogUtils
				.createButton(buttonComposite, "Down");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		downButton.setLayoutData(gd);
		downButton.setEnabled(false);

		upButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				List elems = (List) viewer.getInput();
				// Works on a copy, so the list the caller passed in is never reordered.
				List newElems = new ArrayList(elems);
				Set selection = new HashSet(((IStructuredSelection) viewer
						.getSelection()).toList());

				// The item count equals the input size, since ArrayContentProvider shows every
				// element.
				int n = table.getItemCount();
				// Forward pass: each selected element swaps with its upper neighbour. For
				// [A,B,C,D] with B and C selected, i=1 gives [B,A,C,D] and i=2 gives [B,C,A,D], so
				// the block moves up as a unit. Up is enabled only when the first row is
				// unselected, so index 0 never has to move.
				for (int i = 1; i < n; i++) {
					Object elem = newElems.get(i);
					if (selection.contains(elem)) {
						Object elem2 = newElems.get(i - 1);
						newElems.set(i - 1, elem);
						newElems.set(i, elem2);
					}
				}
				viewer.setInput(newElems);

				// Called again because a move can bring a selected element to the first or last
				// row, which must disable that button.
				updateMoveButtons(upButton, downButton, table);
			}
		});

		downButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				List elems = (List) viewer.getInput();
				List newElems = new ArrayList(elems);
				Set selection = new HashSet(((IStructuredSelection) viewer
						.getSelection()).toList());

				int n = table.getItemCount();
				// Backward pass from index n-2 down to 0: each selected element swaps with its
				// lower neighbour. For [A,B,C,D] with B and C selected, i=1 gives [A,B,D,C] and
				// i=2 gives [A,D,B,C].
				for (int i = 1; i < n; i++) {
					Object elem = newElems.get(n - i - 1);
					if (selection.contains(elem)) {
						Object elem2 = newElems.get(n - i);
						newElems.set(n - i, elem);
						newElems.set(n - i - 1, elem2);
					}
				}
				viewer.setInput(newElems);

				updateMoveButtons(upButton, downButton, table);
			}
		});

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateMoveButtons(upButton, downButton, table);
			}
		});
		PlatformUI.getWorkbench()
				.getHelpSystem()
				.setHelp(
						selComponent,
						"com.cyderex.ide.ui."
								+ getClass().getSimpleName());
		return selComponent;
	}

	private void updateMoveButtons(final Button upButton,
			final Button downButton, final Table table) {
		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		// Up is disabled when the first element is selected, and Down when the last one is. With
		// nothing selected, both are disabled.
		if (selection.size() > 0) {
			upButton.setEnabled(!selection.toList().contains(
					viewer.getElementAt(0)));
			downButton.setEnabled(!selection.toList().contains(
					viewer.getElementAt(table.getItemCount() - 1)));
		} else {
			upButton.setEnabled(false);
			downButton.setEnabled(false);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.dialogs.SelectionStatusDialog#computeResult()
	 */
	protected void computeResult() {
		List newList = (List) viewer.getInput();
		// The result is every element in the current order, not just the selected ones.
		setSelectionResult(newList.toArray());
	}

	private static final class TableLabelProvider extends LabelProvider
			implements ITableLabelProvider {

		public String getColumnText(Object element, int columnIndex) {
			IMFElement elem = (IMFElement) element;
			// The column index is ignored, so any column shows the text derived from the element's
			// "@path" value.
			return WebMLElementLabelProvider.INSTANCE.getText(elem
					.valueOf("@path"));
		}

		public Image getColumnImage(Object element, int columnIndex) {
			// Every row gets the same workbench shared file image, which is owned by the workbench
			// and is not disposed here.
			return PlatformUI.getWorkbench().getSharedImages()
					.getImage("IMG_OBJ_FILE");
		}

	}

}
