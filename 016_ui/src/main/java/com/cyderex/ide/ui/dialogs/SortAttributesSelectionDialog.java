/*
 * Shows a resizable dialog with a three-column table of sort attributes: the attribute label, a
 * read-only combo for the direction, and a checkbox column that clears the direction. Rows that
 * have a direction are listed first. The other rows are sorted by label or by natural attribute
 * order, depending on a toggle button whose state is saved in the plugin preferences. Up/Down
 * buttons and drag-and-drop reorder the rows, and the buttons are enabled or disabled to match the
 * selection. Edits change the SortAttributeInfo objects in the table directly, and on OK the
 * result is the rows that have a direction, in table order.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.editors.MFComboBoxCellEditor;
import com.cyderex.commons.mf.ui.viewers.StructuredViewerDNDManager;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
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
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class SortAttributesSelectionDialog extends SelectionStatusDialog {

    /**
     * These names serve both as column headers and as the property keys passed to the cell
     * modifier: index 0 is the attribute, 1 the order, and 2 the clear checkbox, which has an
     * empty header.
     */
    private static final String[] PROPERTY_NAMES = new String[] {"Attribute", "Order", "" };

    /**
     * Widths are in character units and are converted to pixels; their sum, 89, sets the table's
     * width hint.
     */
    public static final int[]     PROPERTY_COLUMN_WIDTH = new int[] { 60, 25, 4 };

    private TableViewer           viewer;

    private List<SortAttributeInfo> inputDialog;

    private Button                upButton, downButton;
    
    private Button				  changeOrderBtn;
    
    public SortAttributesSelectionDialog(Shell parent, List<SortAttributeInfo> inputDialog) {
        super(parent);
        setTitle("Attributes Selection");
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.inputDialog = inputDialog;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Workaround to enforce the focus leave on the cell editor so it can
        // properly commit a pending edit, since cell editor values are applied in the
        // focusLost() method
        if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) {
            this.getShell().forceFocus();
        }
        super.buttonPressed(buttonId);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // createSelectionComponent must run before updateTableInput, because it creates the viewer
        // and the toggle button that updateTableInput reads.
        Composite area = (Composite) super.createDialogArea(parent);
        Composite selComponent = createSelectionComponent(area);
        GridData gd = new GridData(GridData.FILL_BOTH);
        selComponent.setLayoutData(gd);
        updateTableInput();
        return area;
    }

	/**
	 * Splits the current rows into those with a direction (index above 0) and the rest, sorts only
	 * the rest, and lists the directed rows first in their existing order. For example, [a(none),
	 * b(asc), c(none)] in alphabetic mode becomes [b, a, c]. A row whose order is not in
	 * ORDER_VALUES has index -1 and goes with the unsorted rows.
	 */
	private void updateTableInput() {
		boolean alphabeticOrder = changeOrderBtn.getSelection();
		List<SortAttributeInfo> checkedElems = new ArrayList<>();
		List<SortAttributeInfo> noCheckedElems = new ArrayList<>();
		for (Iterator<SortAttributeInfo> i = ((List<SortAttributeInfo>) viewer.getInput()).iterator(); i.hasNext();) {
			SortAttributeInfo info = i.next();
			if (info.getOrderIndex() > 0)
				checkedElems.add(info);
			else
				noCheckedElems.add(info);
		}
		try {
			// If the sort throws, the error is logged and the unsorted rows are appended in
			// whatever order the sort left them.
			Collections.sort(noCheckedElems, new Comparator<SortAttributeInfo>() {

				@Override
				public int compare(SortAttributeInfo sortAttr1, SortAttributeInfo sortAttr2) {
					if (alphabeticOrder) {
						ITableLabelProvider provider = (ITableLabelProvider) viewer.getLabelProvider();
						String s1 = provider.getColumnText(sortAttr1, 0);
						String s2 = provider.getColumnText(sortAttr2, 0);
						// Compares the column-0 text from the viewer's label provider, ignoring
						// case.
						return s1.compareToIgnoreCase(s2);
					}
					return NavigationHelper.NavigatedAttributeInfo.compareNaturalAttributeOrder(sortAttr1.attribute, sortAttr2.attribute);
				}

			});
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), MFPlugin.getDefault().getBundle());
		}
		checkedElems.addAll(noCheckedElems);
		// The viewer gets a new list here, so later reads of its input no longer return the list
		// given to the constructor.
		viewer.setInput(checkedElems);
		// Saving the mode makes the next dialog open the same way; the tooltip names the mode that
		// a click would switch to.
		WRUIPlugin.getDefault().getPreferenceStore().setValue("ALPHABETIC_ORDER_SELECTION_DIALOG", alphabeticOrder);
		if (alphabeticOrder) {
			changeOrderBtn.setToolTipText("Natural Order");
		} else {
			changeOrderBtn.setToolTipText("Alphabetic Order");
		}
	}

    protected String getDescriptionDialog() {
        return "Choose sort attributes:";
    }
    
    /**
     * Must run before updateTableInput, because this is where changeOrderBtn is created and its
     * saved state is restored.
     */
    protected void fillHeaderComposite(Composite parent) {
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		parent.setLayout(gl);
		Label label = DialogUtils.createLabel(parent, getDescriptionDialog(), SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		label.setLayoutData(gd);
		changeOrderBtn = DialogUtils.createToggleButton(parent, "");
		changeOrderBtn.setSelection(WRUIPlugin.getDefault().getPreferenceStore()
				.getBoolean("ALPHABETIC_ORDER_SELECTION_DIALOG"));
		changeOrderBtn.setImage(MFImages.get(MFImages.Key.ALPHABETIC_SORT));
		gd = new GridData();
		changeOrderBtn.setLayoutData(gd);
		changeOrderBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each toggle re-sorts the rows without a direction into the newly chosen mode.
				updateTableInput();
			}
		});
	}

    private Composite createSelectionComponent(Composite parent) {
        Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        selComponent.setLayout(layout);

        Composite comp = DialogUtils.createComposite(selComponent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    	gd.horizontalSpan = 2;
    	comp.setLayoutData(gd);
    	fillHeaderComposite(comp);

        Table table = DialogUtils.createTable(selComponent, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        TableColumn column = null;
        int widthChars = 0;
        // Creates one column per property name and adds up the widths for the table's overall size
        // hint.
        for (int c = 0; c < PROPERTY_NAMES.length; c++) {
            column = new TableColumn(table, SWT.LEFT, c);
            column.setText(PROPERTY_NAMES[c]);
            widthChars += PROPERTY_COLUMN_WIDTH[c];
            column.setWidth(convertWidthInCharsToPixels(PROPERTY_COLUMN_WIDTH[c]));
        }
        gd = new GridData(GridData.FILL_BOTH | GridData.FILL_HORIZONTAL);
        gd.grabExcessHorizontalSpace = true;
        gd.widthHint = convertWidthInCharsToPixels(widthChars);
        // The table asks for a height of 20 character rows.
        gd.heightHint = convertHeightInCharsToPixels(20);
        table.setLayoutData(gd);
        viewer = new TableViewer(table);
        final CellEditor[] editors = new CellEditor[PROPERTY_NAMES.length];
        editors[0] = new TextCellEditor(table);
        // The combo items are ORDER_VALUES, so the combo's selected index equals
        // SortAttributeInfo's order index.
        editors[1] = new MFComboBoxCellEditor(table, SortAttributeInfo.ORDER_VALUES, SWT.READ_ONLY);
        editors[2] = new CheckboxCellEditor(table);
        viewer.setColumnProperties(PROPERTY_NAMES);
        viewer.setCellEditors(editors);
        viewer.setCellModifier(new ICellModifier() {

            public boolean canModify(Object element, String property) {
                // Only the attribute column is read-only, so the text editor at index 0 never
                // opens.
                return !PROPERTY_NAMES[0].equals(property);
            }

            public Object getValue(Object element, String property) {
                if (element instanceof SortAttributeInfo) {
                    SortAttributeInfo info = (SortAttributeInfo) element;
                    // The combo receives the order index; the checkbox receives true when the row
                    // has no direction.
                    if (PROPERTY_NAMES[1].equals(property)) {
                        return info.getOrderIndex();
                    }
                    if (PROPERTY_NAMES[2].equals(property)) {
                        return StringUtils.isBlank(info.getOrder());
                    }
                }
                return "";
            }

            public void modify(Object element, String property, Object value) {
                // The modifier receives the TableItem rather than the row object, so the
                // SortAttributeInfo is taken from its data.
                TableItem tableItem = (TableItem) element;
                Object data = tableItem.getData();
                if (data instanceof SortAttributeInfo) {
                    SortAttributeInfo info = (SortAttributeInfo) data;
                    if (PROPERTY_NAMES[1].equals(property)) {
                        Integer newValue = (Integer) value;
                        info.setOrder(newValue);
                    }
                    else if (PROPERTY_NAMES[2].equals(property)) {
                        // Checking the box clears the direction by setting index 0; unchecking it
                        // does nothing.
                        if (((Boolean) value)) {
                            info.setOrder(0);
                        }
                    }
                }
                // Refreshing the row updates the order text and the delete icon after the change.
                viewer.refresh(data);
            }
        });

        viewer.setLabelProvider(new TableLabelProvider());
        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setInput(inputDialog);

        Composite buttonComposite = DialogUtils.createComposite(selComponent, SWT.NONE);
        gd = new GridData(GridData.FILL_VERTICAL);
        buttonComposite.setLayoutData(gd);
        layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        buttonComposite.setLayout(layout);
        upButton = DialogUtils.createButton(buttonComposite, "Up");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = GridData.BEGINNING;
        upButton.setLayoutData(gd);
        upButton.setEnabled(false);
        downButton = DialogUtils.createButton(buttonComposite, " Down ");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = GridData.BEGINNING;
        downButton.setLayoutData(gd);
        downButton.setEnabled(false);

        // Walks rows from index 1 downward and swaps each selected row with the one above it, so a
        // selected block moves up together. For example, selecting c and d in [a,b,c,d] gives
        // [a,c,d,b], and a selected row at index 0 never moves.
        DialogUtils.LoopFire.addListener(upButton, new DialogUtils.LoopFire() {
            public void run() {
                List<SortAttributeInfo> elems = (List<SortAttributeInfo>) viewer.getInput();
                List<SortAttributeInfo> newElems = new ArrayList<SortAttributeInfo>(elems);
                // Membership uses SortAttributeInfo's equals and hashCode, which are based on ref.
                Set<SortAttributeInfo> selection = new HashSet<SortAttributeInfo>(((IStructuredSelection) viewer.getSelection()).toList());
                int n = table.getItemCount();
                for (int i = 1; i < n; i++) {
                    Object elem = newElems.get(i);
                    if (selection.contains(elem)) {
                        Object elem2 = newElems.get(i-1);
                        newElems.set(i-1, (SortAttributeInfo) elem);
                        newElems.set(i, (SortAttributeInfo) elem2);
                    }
                }
                // The reordered copy replaces the input, and then the button states are recomputed
                // for the new row positions.
                setInputElements(newElems);
                updateMoveButtons(upButton, downButton, table);
            }
        });

        // Mirrors Up by walking from the second-to-last row toward the top and swapping each
        // selected row with the one below it. For example, selecting a and b in [a,b,c,d] gives
        // [c,a,b,d].
        DialogUtils.LoopFire.addListener(downButton, new DialogUtils.LoopFire() {
            public void run() {
                List<SortAttributeInfo> elems = (List<SortAttributeInfo>) viewer.getInput();
                List<SortAttributeInfo> newElems = new ArrayList<SortAttributeInfo>(elems);
                Set<SortAttributeInfo> selection = new HashSet<SortAttributeInfo>(((IStructuredSelection) viewer.getSelection()).toList());
                int n = table.getItemCount();
                for (int i = 1; i < n; i++) {
                    Object elem = newElems.get(n-i-1);
                    if (selection.contains(elem)) {
                        Object elem2 = newElems.get(n-i);
                        newElems.set(n-i, (SortAttributeInfo) elem);
                        newElems.set(n-i-1, (SortAttributeInfo) elem2);
                    }
                }
                setInputElements(newElems);
                updateMoveButtons(upButton, downButton, table);
            }
        });

        // Rows can also be reordered by dragging, and the button states are recomputed after each
        // drop.
        StructuredViewerDNDManager.addDNDListener(viewer, DND.DROP_MOVE, new StructuredViewerDNDManager.DefaultListener() {
            public void drop(Widget targetWidget, ISelection selection, StructuredViewer viewer) {
                super.drop(targetWidget, selection, viewer);
                updateMoveButtons(upButton, downButton, table);
            }});

        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // Every selection change re-evaluates whether the selected rows can move.
                updateMoveButtons(upButton, downButton, table);
            }
        });

        // Close the order combo editor when the table is scrolled
        table.getVerticalBar().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    ((ComboBoxCellEditor) editors[1]).deactivate();
                } catch (Throwable e1) {
                }
            }
        });

        PlatformUI.getWorkbench().getHelpSystem().setHelp(selComponent, "com.cyderex.ide.ui.SortAttributesSelectionDialog");
        return selComponent;
    }

    /**
     * Up is disabled when the first row is selected and Down when the last row is; both are
     * disabled when nothing is selected. A non-empty selection implies at least one row, so the
     * last-row index is valid.
     */
    private void updateMoveButtons(Button upButton, Button downButton, Table table) {
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
        if (selection.size() > 0) {
            upButton.setEnabled(!selection.toList().contains(viewer.getElementAt(0)));
            downButton.setEnabled(!selection.toList().contains(viewer.getElementAt(table.getItemCount() - 1)));
        }
        else {
            upButton.setEnabled(false);
            downButton.setEnabled(false);
        }
    }

    @SuppressWarnings("unchecked")
	protected void computeResult() {
        List initialElementSelections = getInitialElementSelections();
        if (initialElementSelections == null) {
            initialElementSelections = new ArrayList();
        }
        List<SortAttributeInfo> newElemSels = new ArrayList<SortAttributeInfo>();
        for (Iterator<SortAttributeInfo> i = ((List<SortAttributeInfo>) viewer.getInput()).iterator(); i.hasNext();) {
            SortAttributeInfo info = i.next();
            if (info.hasOrder()) {
                newElemSels.add(info);
            }
        }
        setSelectionResult(newElemSels.toArray());
    }

    /**
     * Null is replaced with an empty list, and the call does nothing before the viewer has been
     * created.
     */
    protected void setInputElements(List newElems) {
        if (newElems == null) {
            newElems = Collections.emptyList();
        }
        if (viewer != null) {
            viewer.setInput(newElems);
        }
    }

    protected List getInputElements() {
        // Returns a read-only view of the viewer's current input.
        return Collections.unmodifiableList((List) viewer.getInput());
    }

    /**
     * Column 0 shows the attribute's label and icon, column 1 the direction text, and column 2 a
     * delete icon only when a direction is set, which marks the checkbox that clears it.
     */
    private static final class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

        public TableLabelProvider() {
        }

        public String getColumnText(Object element, int columnIndex) {
            SortAttributeInfo info = (SortAttributeInfo) element;
            if (columnIndex == 0) {
                // The label is the ref resolved against the attribute's root element.
                return WebMLElementLabelProvider.INSTANCE.getIdRefsValueAsText(info.attribute.getRootElement(), info.ref, null, true);
            }
            else if (columnIndex == 1) {
                return StringUtils.defaultString(info.getOrder());
            }
            return null;
        }

        public Image getColumnImage(Object element, int columnIndex) {
            SortAttributeInfo info = (SortAttributeInfo) element;
            if (columnIndex == 0) {
                return WebMLElementLabelProvider.INSTANCE.getImage(info.attribute);
            }
            else if (columnIndex == 2 && !StringUtils.isBlank(info.getOrder())) {
                return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_DELETE");
            }
            return null;
        }

    }
}
