/*
 * Shows a working copy of the variable name/value pairs in a two-column table and lets the user
 * add, edit or remove them. Each button handler changes the in-memory map, then calls refreshTable
 * to rebuild the viewer's rows from the map's entries, and refreshButtons to set the Edit and
 * Remove states from the selected variable. The stored variables change only when performOk or
 * performApply calls storeVariables. Restore Defaults is the exception: it replaces the map with
 * the defaults and stores it at once. createContents must run before any handler, because the
 * handlers use the table viewer and the buttons it creates.
 */
package com.cyderex.ide.ui.preferences;

import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dialogs.EditVariableDialog;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class VariablesPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
    private TableViewer tableViewer;
    /**
     * Working copy, keyed by variable name. A TreeMap keeps the table rows in name order.
     */
    private Map<String, String> vars;
    private Button removeButton;
    private Button editButton;
    private Button addButton;

    public VariablesPreferencePage() {
        setPreferenceStore(WRUIPlugin.getDefault().getPreferenceStore());
        // Copying into a new TreeMap keeps later put and remove calls out of the map returned by
        // getVariables until performOk stores them.
        vars = new TreeMap<String, String>(WRVariablesUtils.getVariables());
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.LEFT);
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        createVariablesGroup(composite);

        // The help context id is the plugin prefix plus the simple class name, e.g.
        // "com.cyderex.ide.ui.VariablesPreferencePage".
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, new StringBuilder("com.cyderex.ide.ui.").append(getClass().getSimpleName()).toString());
        return composite;
    }

    private void createVariablesGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("Variables");
        group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        group.setLayout(new GridLayout(2, false));

        Table table = new Table(group, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
        // Matches the two column widths below, 30 + 45 = 75 characters, so both columns fit
        // without horizontal scrolling.
        gd.widthHint = convertWidthInCharsToPixels(75);
        gd.heightHint = convertHeightInCharsToPixels(20);
        table.setLayoutData(gd);

        TableColumn column = new TableColumn(table, SWT.LEFT, 0);
        column.setText("Name");
        column.setWidth(convertWidthInCharsToPixels(30));
        table.showColumn(column);

        column = new TableColumn(table, SWT.LEFT, 1);
        column.setText("Value");
        column.setWidth(convertWidthInCharsToPixels(45));
        table.showColumn(column);

        // Each table element is a Map.Entry from vars. TableLabelProvider turns it into the name
        // and value columns.
        tableViewer = new TableViewer(table);
        tableViewer.setLabelProvider(new TableLabelProvider());
        tableViewer.setContentProvider(new ArrayContentProvider());

        // Fills the table before the buttons exist, which works because refreshTable uses only the
        // viewer.
        refreshTable();

        Composite buttonsComp = new Composite(group, SWT.NONE);
        buttonsComp.setLayout(new GridLayout());
        buttonsComp.setLayoutData(new GridData(SWT.RIGHT, GridData.FILL, false, true));

        addButton = new Button(buttonsComp, SWT.PUSH);
        addButton.setText("Add Variable...");
        addButton.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
        addButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Opens the dialog in add mode (true) with an empty name and value, and passes the
                // names already in use.
                EditVariableDialog dialog = new EditVariableDialog(getShell(), true, "", "", vars.keySet());
                if (dialog.open() == Window.OK) {
                    Object[] result = dialog.getResult();
                    final String key = (String) result[0];
                    String value = (String) result[1];
                    // If the returned name is already a key, put replaces that variable's value
                    // rather than adding a second row.
                    vars.put(key, value);
                    refreshTable();
                    // After refreshTable the viewer holds the TreeMap's own entry objects, so the
                    // loop finds the entry with the new key and selects it. The added row is then
                    // highlighted.
                    for (Map.Entry<String, String> entry : vars.entrySet()) {
                        if (key.equals(entry.getKey())) {
                            tableViewer.setSelection(new StructuredSelection(entry));
                            break;
                        }
                    }
                    // Sets Edit and Remove for the row just selected, for example disabling Remove
                    // if the new name is predefined.
                    refreshButtons();
                }
            }
        });

        editButton = new Button(buttonsComp, SWT.PUSH);
        editButton.setText("Edit Variable...");
        editButton.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
        editButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Assumes a row is selected, since refreshButtons enables this button only while
                // the selection is not empty.
                Map.Entry<String, String> var = getSelectedVariable();
                String currentName = var.getKey();
                String currentValue = var.getValue();
                // Opens in edit mode (false), filled with the selected variable's current name and
                // value.
                EditVariableDialog dialog = new EditVariableDialog(getShell(), false, currentName, currentValue, vars.keySet());
                if (dialog.open() == Window.OK) {
                    Object[] result = dialog.getResult();
                    // Stores the returned pair under the returned name. If the name is unchanged,
                    // this simply replaces the value.
                    vars.put((String)result[0], (String)result[1]);
                    refreshTable();
                    refreshButtons();
                }
            }
        });
        // Edit and Remove start disabled, because nothing is selected when the page opens.
        editButton.setEnabled(false);

        removeButton = new Button(buttonsComp, SWT.PUSH);
        removeButton.setText("Remove");
        removeButton.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Map.Entry<String, String> var = getSelectedVariable();
                if (var != null) {
                    vars.remove(var.getKey());
                    refreshTable();
                    refreshButtons();
                }
            }
        });
        removeButton.setEnabled(false);

        // Keeps the button states in step with every change of table selection, including clicks
        // by the user.
        tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                refreshButtons();
            }
        });
    }

    /**
     * With a row selected, Edit is enabled unless the variable is read-only. Remove also needs it
     * to be not predefined. So a predefined variable that is not read-only can be edited but not
     * removed. With no row selected, both buttons are disabled.
     */
    private void refreshButtons() {
        IStructuredSelection selection = (IStructuredSelection)tableViewer.getSelection();
        if (selection.size() > 0) {
            editButton.setEnabled(!WRVariablesUtils.isReadOnlyVariable(getSelectedVariable().getKey()));
            removeButton.setEnabled(!WRVariablesUtils.isPredefinedVariable(getSelectedVariable().getKey()) && !WRVariablesUtils.isReadOnlyVariable(getSelectedVariable().getKey()));
        } else {
            editButton.setEnabled(false);
            removeButton.setEnabled(false);
        }
    }

    /**
     * Returns null for a selection that is not structured, and null for an empty structured
     * selection, since it has no first element. The unchecked cast holds because refreshTable only
     * gives the viewer Map.Entry elements.
     */
    private Map.Entry<String, String> getSelectedVariable() {
        ISelection sel = tableViewer.getSelection();
        if (!(sel instanceof IStructuredSelection)) {
            return null;
        }
        return (Map.Entry<String, String>) ((IStructuredSelection) sel).getFirstElement();
    }

    @Override
    public boolean performOk() {
        // Writes the whole working map in one call and returns true so the dialog may close.
        WRVariablesUtils.storeVariables(vars);
        return true;
    }

    @Override
    public void performApply() {
        // Apply uses the same storing path as OK.
        performOk();
    }

    @Override
    public void performDefaults() {
        // Clears the map, fills it with the defaults and stores them at once. Cancelling the
        // dialog afterwards does not bring back the earlier variables.
        vars.clear();
        WRVariablesUtils.addDefaults(vars);
        WRVariablesUtils.storeVariables(vars);
        refreshTable();
    }

    private void refreshTable() {
        // Copies the entry set into a new list each time, so setInput receives a fresh input and
        // rebuilds every row from the current map.
        tableViewer.setInput(new ArrayList<Map.Entry<String, String>>(vars.entrySet()));
    }

    /**
     * Column 0 wraps the key in ${…}, so a key foo shows as "${foo}". Every other column shows the
     * raw value. No images are provided.
     */
    private static final class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
        @Override
        public String getColumnText(Object element, int columnIndex) {
            Map.Entry<?, ?> var = (Map.Entry<?, ?>)element;
            if (columnIndex == 0) {
                return new StringBuilder("${").append(var.getKey()).append("}").toString();
            }
            return (String) var.getValue();
        }

        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }
    }
}
