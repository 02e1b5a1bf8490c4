/*
 * A dialog that lists every locale the Java runtime offers in a four-column table and returns the
 * single locale the user picks. Clicking a column header sorts by that column, with the other
 * columns breaking ties. Each selection change records the locale and sets the status through
 * SelectionStatusDialog. The status is an error when nothing is selected or the locale already
 * exists, which disables OK. OK or a double-click with OK enabled stores the locale as the
 * one-element selection result.
 */
package com.cyderex.ide.ui.i18n.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class LocaleSelectionDialog extends SelectionStatusDialog {
    /**
     * The two error statuses and the OK status are shared constants that updateStatus chooses
     * between.
     */
    public static final IStatus STATUS_NO_SELECTION = Statuses.getErrorStatus(null, "Locale not selected", WRUIPlugin.getDefault().getBundle());
    public static final IStatus STATUS_EXISTING_LOCALE = Statuses.getErrorStatus(null, "Locale existing in the project", WRUIPlugin.getDefault().getBundle());
    public static final IStatus STATUS_OK = new Status(IStatus.OK, "com.cyderex.ide.ui", 0, "", null);
    /**
     * One comparator per column, each told there are four columns so it can break ties on the
     * other three; the array index equals the column index.
     */
    private static final ViewerComparator[] VIEWER_COMPARATORS = {new LocaleViewerComparator(0, 4), new LocaleViewerComparator(1, 4), new LocaleViewerComparator(2, 4), new LocaleViewerComparator(3, 4)};
    private TableViewer viewer;
    /**
     * The available locales, in the order the runtime returns them; sorting is left to the viewer.
     */
    private List<Locale> input;
    /**
     * The locale to preselect at first, then the current selection; null means nothing is
     * selected.
     */
    private Locale locale;
    /**
     * Defaults to an empty set so the contains check in updateStatus works when the caller passes
     * null.
     */
    private Set<Locale> existingLocales = Collections.emptySet();

    public LocaleSelectionDialog(Locale locale, Set<Locale> existingLocales, Shell parent) {
        super(parent);
        setTitle("Locale Selection");
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.input = new ArrayList<>();
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale loc : locales) {
            this.input.add(loc);
        }
        this.locale = locale;
        if (existingLocales != null) {
            this.existingLocales = existingLocales;
        }
        // Shows the status message between the table and the buttons.
        setStatusLineAboveButtons(true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite selComponent = createSelectionComponent(area);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        selComponent.setLayoutData(gd);
        return area;
    }

    private Composite createSelectionComponent(Composite parent) {
        Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        Label label = DialogUtils.createLabel(composite, "Choose the locale:", SWT.NONE);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.horizontalSpan = 2;
        label.setLayoutData(gd);
        composite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true));
        Table table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        GridData gd2 = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The table hint is 85 characters wide, the sum of the column widths 20 + 25 + 20 + 20,
        // and 25 rows high.
        gd2.widthHint = convertWidthInCharsToPixels(85);
        gd2.heightHint = convertHeightInCharsToPixels(25);
        table.setLayoutData(gd2);
        TableColumn column = new TableColumn(table, SWT.LEFT, 0);
        column.setText("Language");
        column.setWidth(convertWidthInCharsToPixels(20));
        table.showColumn(column);
        TableColumn column2 = new TableColumn(table, SWT.LEFT, 1);
        column2.setText("Country");
        column2.setWidth(convertWidthInCharsToPixels(25));
        table.showColumn(column2);
        TableColumn column3 = new TableColumn(table, SWT.LEFT, 2);
        column3.setText("ISO Language");
        column3.setWidth(convertWidthInCharsToPixels(20));
        table.showColumn(column3);
        TableColumn column4 = new TableColumn(table, SWT.LEFT, 3);
        column4.setText("ISO Country");
        column4.setWidth(convertWidthInCharsToPixels(20));
        table.showColumn(column4);
        this.viewer = new TableViewer(table);
        this.viewer.setLabelProvider(new TableLabelProvider());
        this.viewer.setContentProvider(new ArrayContentProvider());
        // Clicking a column header sorts by that column
        for (int i = 0; i < 4; i++) {
            // The column index is copied to a final variable so the listener captures the value
            // for that column.
            final int index = i;
            table.getColumn(i).addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    LocaleSelectionDialog.this.viewer.setComparator(LocaleSelectionDialog.VIEWER_COMPARATORS[index]);
                }
            });
        }
        // The table starts sorted by Language.
        this.viewer.setComparator(VIEWER_COMPARATORS[0]);
        this.viewer.setInput(this.input);
        if (this.locale != null) {
            // This selection happens before the selection listener is added, so the locale field
            // already holds the value that updateStatus checks below.
            this.viewer.setSelection(new StructuredSelection(this.locale), true);
        }
        this.viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection selection = (IStructuredSelection) LocaleSelectionDialog.this.viewer.getSelection();
                Object sel = selection.getFirstElement();
                if (sel instanceof Locale) {
                    LocaleSelectionDialog.this.locale = (Locale) sel;
                    LocaleSelectionDialog.this.updateStatus();
                }
            }
        });
        this.viewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                IStructuredSelection selection = (IStructuredSelection) LocaleSelectionDialog.this.viewer.getSelection();
                Object sel = selection.getFirstElement();
                if (sel instanceof Locale) {
                    LocaleSelectionDialog.this.locale = (Locale) sel;
                    // Double-clicking a locale that already exists does nothing, because its error
                    // status has disabled OK.
                    if (LocaleSelectionDialog.this.getOkButton().isEnabled()) {
                        LocaleSelectionDialog.this.okPressed();
                    }
                }
            }
        });
        // The help context id is the plug-in prefix plus the class's simple name.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui." + getClass().getSimpleName());
        // Sets the first status; with no preselected locale it reports "Locale not selected" and
        // OK stays disabled.
        updateStatus();
        return composite;
    }

    /**
     * Checks are ordered so a missing selection is reported before an existing one; anything else
     * is OK.
     */
    private void updateStatus() {
        if (this.locale == null) {
            updateStatus(STATUS_NO_SELECTION);
        } else if (this.existingLocales.contains(this.locale)) {
            updateStatus(STATUS_EXISTING_LOCALE);
        } else {
            updateStatus(STATUS_OK);
        }
    }

    /**
     * Stores the chosen locale as a one-element result, which callers read back with
     * getFirstResult.
     */
    protected void computeResult() {
        List<Locale> newElemSels = new ArrayList<>(1);
        newElemSels.add(this.locale);
        setSelectionResult(newElemSels.toArray());
    }

    @Override
    protected void okPressed() {
        computeResult();
        super.okPressed();
    }

    /** Sorts by one column, breaking ties with the remaining columns in order. */
    private static final class LocaleViewerComparator extends ViewerComparator {
        private int colIndex;
        private int colCount;

        private LocaleViewerComparator(int colIndex, int colCount) {
            this.colIndex = colIndex;
            this.colCount = colCount;
        }

        @Override // org.eclipse.jface.viewers.ViewerComparator
        public int compare(Viewer viewer, Object e1, Object e2) {
            // Requires the viewer's label provider to be the table label provider, since sorting
            // uses its column text.
            ITableLabelProvider labelProvider = (ITableLabelProvider) ((ContentViewer) viewer).getLabelProvider();
            int result = String.CASE_INSENSITIVE_ORDER.compare(labelProvider.getColumnText(e1, this.colIndex), labelProvider.getColumnText(e2, this.colIndex));
            if (result != 0) {
                return result;
            }
            for (int i = 0; i < this.colCount; i++) {
                if (i != this.colIndex && (result = String.CASE_INSENSITIVE_ORDER.compare(labelProvider.getColumnText(e1, i), labelProvider.getColumnText(e2, i))) != 0) {
                    return result;
                }
            }
            return 0;
        }
    }

    private static final class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
        public TableLabelProvider() {
        }

        @Override // org.eclipse.jface.viewers.ITableLabelProvider
        public String getColumnText(Object element, int columnIndex) {
            Locale locale = (Locale) element;
            if (columnIndex == 0) {
                return locale.getDisplayLanguage(Locale.ENGLISH);
            }
            if (columnIndex == 1) {
                return locale.getDisplayCountry(Locale.ENGLISH);
            }
            if (columnIndex == 2) {
                return locale.getLanguage();
            }
            return locale.getCountry();
        }

        /**
         * No column shows an icon.
         */
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }
    }
}
