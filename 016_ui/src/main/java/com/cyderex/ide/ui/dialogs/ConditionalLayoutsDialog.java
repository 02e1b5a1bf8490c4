/*
 * Edits, in place, the list of conditional layouts attached to one model element for one layout
 * type. The constructor looks up the layout names available for that type in the element's style
 * project and its referenced projects. Table entries whose name is not among those names are drawn
 * in the error color. New and Edit open ConditionalLayoutEditDialog, Import opens
 * ConditionalLayoutImportDialog with the same names, element and type, and Remove deletes the
 * selected entry. Each action changes dialogInput and refreshes the table, and selecting a row
 * shows its script read-only below the table.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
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
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public final class ConditionalLayoutsDialog extends SelectionStatusDialog {
    /**
     * The caller's list, changed directly by every button action while the dialog is open and
     * before OK or Cancel is pressed; getConditionalLayoutInfoList and computeResult both expose
     * it.
     */
    private final List<ConditionalLayoutInfo> dialogInput;
    /**
     * Known layout names, used to color table rows and passed to the edit and import dialogs.
     */
    private List<String> layoutNames;
    private final IMFElement element;
    private final IElementLayout.Type layoutType;

    public ConditionalLayoutsDialog(Shell parent, List<ConditionalLayoutInfo> dialogInput, IElementLayout.Type layoutType,
        IMFElement element) {
        super(parent);
        setTitle("Conditional Layouts");
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.layoutType = layoutType;
        this.dialogInput = dialogInput;
        // The style nature of the project that holds the element's root file selects which layout
        // names the style model reports.
        String styleNatureId = CydeRexNatures
            .getSupportedStyleProjectNature(MFPlugin.getDefault().getFile(element.getRootElement()).getProject());
        layoutNames = StylesPlugin.getStyleModel().getElementLayoutNames(layoutType, styleNatureId,
            MFPlugin.getDefault().getReferencedProjects(element.getRootElement()));
        this.element = element;
        // Sorted in natural String order before any child dialog receives it; Collections.sort
        // needs the returned list to be modifiable.
        Collections.sort(layoutNames);
    }

    public List<ConditionalLayoutInfo> getConditionalLayoutInfoList() {
        return dialogInput;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite selComponent = createSelectionComponent(area);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        selComponent.setLayoutData(gd);
        return area;
    }

    private Composite createSelectionComponent(Composite parent) {
        Composite composite = DialogUtils.createComposite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        // Two columns: the table on the left and the button column on the right, while the labels
        // and the expression box span both.
        layout.numColumns = 2;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);

        Label label = new Label(composite, SWT.NONE);
        label.setText(
            "Create, edit, or remove conditional layouts for '" + WebMLElementLabelProvider.INSTANCE.getText(element) + "':");
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalSpan = 2;
        label.setLayoutData(gd);

        final Table table = new Table(composite,
            SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        table.setLinesVisible(true);
        gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 60);
        gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite, 8);
        table.setLayoutData(gd);

        TableColumn column = new TableColumn(table, SWT.LEFT, 0);
        column.setWidth(DialogUtils.convertWidthInCharsToPixels(composite, 60));

        final Color errorColor = JFaceColors.getErrorText(table.getDisplay());
        final Color blackColor = table.getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND);

        // Recoloring inside refresh keeps row colors in step after every add, edit or remove.
        // Example: with layoutNames [A, B], an entry named C is shown in the error color and one
        // named A in the normal list color. The dispose check avoids touching items once the table
        // is gone. Any failure while coloring is printed and swallowed, so the refresh itself
        // still completes.
        final TableViewer tableViewer = new TableViewer(table) {
            @Override
            public void refresh() {
                super.refresh();
                if (table.isDisposed()) {
                    return;
                }
                try {
                    for (final TableItem item : table.getItems()) {
                        // Each row's data is an element of dialogInput, so every entry in that
                        // list must be a ConditionalLayoutInfo.
                        ConditionalLayoutInfo info = (ConditionalLayoutInfo) item.getData();
                        if (!layoutNames.contains(info.getName())) {
                            item.setForeground(errorColor);
                        } else {
                            item.setForeground(blackColor);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        tableViewer.setContentProvider(new ArrayContentProvider());
        tableViewer.setComparator(new ViewerComparator());
        // Only the image is overridden; the row text comes from LabelProvider's default, the
        // entry's toString, and the default ViewerComparator also sorts rows by that text.
        tableViewer.setLabelProvider(new LabelProvider() {
            @Override
            public Image getImage(Object element) {
                return StylesImages.get(StylesImages.Key.ATTRIBUTE_LAYOUT);
            }
        });
        tableViewer.setInput(dialogInput);
        // Applies the initial row coloring now that the input is set.
        tableViewer.refresh();

        final Composite buttonsComposite = new Composite(composite, SWT.NONE);
        gd = new GridData(GridData.FILL_VERTICAL);
        buttonsComposite.setLayoutData(gd);
        layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        buttonsComposite.setLayout(layout);

        final Button newButton = DialogUtils.createButton(buttonsComposite, " New... ");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = SWT.BEGINNING;
        newButton.setLayoutData(gd);

        final Button editButton = DialogUtils.createButton(buttonsComposite, " Edit... ");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = SWT.BEGINNING;
        editButton.setLayoutData(gd);
        // Edit and Remove start disabled and are enabled only by the selection listener while a
        // row is selected.
        editButton.setEnabled(false);

        final Button removeButton = DialogUtils.createButton(buttonsComposite, " Remove ");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = SWT.BEGINNING;
        removeButton.setLayoutData(gd);
        removeButton.setEnabled(false);

        final Button importButton = DialogUtils.createButton(buttonsComposite, " Import... ");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalAlignment = SWT.BEGINNING;
        importButton.setLayoutData(gd);

        Label label2 = new Label(composite, SWT.NONE);
        label2.setText("Expression:");
        gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalSpan = 2;
        label2.setLayoutData(gd);

        final Text text = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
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
                // Keeps Edit, Remove and the expression box in step with the table: the script of
                // the selected entry is shown, and an empty selection disables both buttons and
                // blanks the box.
                IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
                editButton.setEnabled(!selection.isEmpty());
                removeButton.setEnabled(!selection.isEmpty());
                if (!selection.isEmpty()) {
                    ConditionalLayoutInfo info = (ConditionalLayoutInfo) selection.getFirstElement();
                    text.setText(info.getScript());
                } else {
                    text.setText("");
                }
            }
        });

        newButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A null info opens the edit dialog for a new entry; its result is added to the
                // list only if the user presses OK.
                ConditionalLayoutEditDialog dialog = new ConditionalLayoutEditDialog(getShell(), null, layoutNames);
                if (dialog.open() == Window.OK) {
                    ConditionalLayoutInfo info = (ConditionalLayoutInfo) dialog.getResult()[0];
                    dialogInput.add(info);
                    tableViewer.refresh();
                    // Selects and reveals the new entry, which also fires the selection listener
                    // so its script is shown.
                    tableViewer.setSelection(new StructuredSelection(info), true);
                }
            }
        });

        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
                // Remove is enabled only while a row is selected and the table is single-select,
                // so this removes the first list entry equal to the selected row.
                dialogInput.remove(selection.getFirstElement());
                tableViewer.refresh();
            }
        });

        editButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
                if (!selection.isEmpty()) {
                    ConditionalLayoutInfo oldInfo = (ConditionalLayoutInfo) selection.getFirstElement();
                    ConditionalLayoutEditDialog dialog = new ConditionalLayoutEditDialog(getShell(), oldInfo,
                        layoutNames);
                    if (dialog.open() == Window.OK) {
                        ConditionalLayoutInfo info = (ConditionalLayoutInfo) dialog.getResult()[0];
                        // The list itself is not changed here; the existing entry is updated from
                        // the dialog's result through copy, so it keeps its place in dialogInput.
                        oldInfo.copy(info);
                        tableViewer.refresh();
                        tableViewer.setSelection(new StructuredSelection(info), true);
                    }
                }
            }
        });

        importButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The import dialog offers only model layouts whose name is in layoutNames, so an
                // imported entry is never drawn in the error color.
                ConditionalLayoutImportDialog dialog = new ConditionalLayoutImportDialog(getShell(), layoutNames, element,
                    layoutType);
                if (dialog.open() == Window.OK) {
                    ConditionalLayoutInfo info = ((ConditionalLayoutInfo) dialog.getResult()[0]);
                    // Only a non-null import result is added, so the list never gains a null entry
                    // from Import.
                    if (info != null) {
                        dialogInput.add(info);
                        tableViewer.refresh();
                        tableViewer.setSelection(new StructuredSelection(info), true);
                    }
                }
            }
        });

        PlatformUI
            .getWorkbench()
            .getHelpSystem()
            .setHelp(composite,
                "com.cyderex.ide.ui." + getClass().getSimpleName());
        return composite;
    }

    @Override
    @Deprecated
    protected void computeResult() {
        // Returns an array of the current entries; callers can also read the live list through
        // getConditionalLayoutInfoList.
        setSelectionResult(dialogInput.toArray());
    }
}
