/*
 * Builds a resizable dialog that lists the page components NavigationFlowPostUpdateStrategy
 * returns for a navigation flow, and lets the user set a computation mode to enforce on each. The
 * constructor makes two entries per component: an editable PageComponentInfo shown as a table row
 * and an unmodifiable copy kept as the baseline. Editing the Mode column replaces a row's current
 * mode, and the unnamed third column resets it to UNDEFINED. getResult compares the edited set
 * with the baseline and reports the modes still set, keyed by component id.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.mf.ui.editors.MFComboBoxCellEditor;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.core.operations.NavigationFlowPostUpdateStrategy;
import com.cyderex.ide.model.ComputationMode;
import com.cyderex.ide.model.IComponentComputation;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IPageComponent;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

public final class ComponentComputationsDialog extends TrayDialog {

    /**
     * Shown in the Mode column when a row has neither a current nor an inherited mode.
     */
    public static final String AUTO_LABEL = "<Auto>";
    /**
     * These names are also the column properties the cell modifier receives. Its checks against
     * PROPERTY_NAMES[1] and [2] decide which column edits what, so reordering this array changes
     * behaviour. The empty third name marks the clear column, which createTable makes
     * non-resizable.
     */
    private static final String[] PROPERTY_NAMES = { "Component",
            "Mode", "" };
    /**
     * Widths are counted in average characters and converted to pixels per column. Their sum, 60 +
     * 25 + 4 = 89 characters, becomes the table's width hint.
     */
    public static final int[] PROPERTY_COLUMN_WIDTH = { 60, 25, 4 };

    private static final String[] EMPTY_NAMES = new String[0];

    private final TableLabelProvider TABLE_LABEL_PROVIDER = new TableLabelProvider();
    /**
     * Orders rows by their column-0 label, ignoring case, so "beta" sorts before "Gamma". It uses
     * TABLE_LABEL_PROVIDER, which is declared and initialized above it.
     */
    private final Comparator<PageComponentInfo> TABLE_COMPARATOR = new Comparator<ComponentComputationsDialog.PageComponentInfo>() {
        @Override
        public int compare(PageComponentInfo o1, PageComponentInfo o2) {
            return TABLE_LABEL_PROVIDER.getColumnText(o1, 0).compareToIgnoreCase(
                    TABLE_LABEL_PROVIDER.getColumnText(o2, 0));
        }
    };

    private final String fTitle;
    /**
     * The set view is unmodifiable, but the rows' current modes change in place as the user edits.
     * This is sound only because hashCode depends on the id alone.
     */
    private final Set<PageComponentInfo> dialogInput;
    /**
     * The baseline copies for getResult. Calling setCurrentMode on them throws
     * IllegalStateException.
     */
    private final Set<PageComponentInfo> initialInput;
    private final String fDescriptionDialog;
    private TableViewer viewer;

    public ComponentComputationsDialog(Shell parentShell, String title,
            INavigationFlow flow) {
        super(parentShell);
        // Adds SWT.RESIZE. The table grabs the extra space, so enlarging the shell enlarges the
        // table.
        this.setShellStyle(getShellStyle() | SWT.RESIZE);
        fTitle = title;
        // The flow is dereferenced immediately after this line, so a null flow fails here before
        // any other work is done.
        Preconditions.checkNotNull(flow);
        fDescriptionDialog = "Choose computation modes to enforce on page components when navigating '"
                + WebMLElementLabelProvider.INSTANCE.getText(flow)
                + "':";

        Set<PageComponentInfo> dialogInputTemp = Sets.newHashSet();
        Set<PageComponentInfo> initialInputTemp = Sets.newHashSet();
        Collection<IPageComponent> availablePageComponents = NavigationFlowPostUpdateStrategy
                .getAvailablePageComponents(flow);
        if (availablePageComponents != null && !availablePageComponents.isEmpty()) {
            // Maps each existing computation's page component id to its raw "@mode" attribute. If
            // two computations share an id, the later one wins.
            Map<String, String> currentValues = Maps.newHashMap();
            for (IComponentComputation componentComputation : flow.getComponentComputationList()) {
                currentValues.put(componentComputation.getPageComponentId(),
                        componentComputation.valueOf("@mode"));
            }

            for (IPageComponent pageComponent : availablePageComponents) {
                // A component without a computation gets null here. ComputationMode.getByValue
                // must still return a non-null mode for it, because PageComponentInfo rejects a
                // null mode.
                String currentValue = currentValues.get(pageComponent.valueOf("@id"));
                PageComponentInfo pageComponentInfo = new PageComponentInfo(
                        pageComponent, ComputationMode.getByValue(currentValue), true);
                dialogInputTemp.add(pageComponentInfo);
                // The copy carries the same current mode, so the two sets are equal until a row is
                // edited.
                initialInputTemp.add(pageComponentInfo.createUnmodifiableCopy());
            }
        }
        // With no available components both sets are empty, and getResult returns null.
        this.dialogInput = Collections.unmodifiableSet(dialogInputTemp);
        this.initialInput = Collections.unmodifiableSet(initialInputTemp);
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(fTitle);
        setHelpAvailable(true);
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite mainArea = (Composite) super.createDialogArea(parent);
        createTable(mainArea);
        // The help context is attached to the parent composite, with id
        // "com.cyderex.ide.ui.ComponentComputationsDialog".
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent,
                "com.cyderex.ide.ui." + getClass().getSimpleName());
        return mainArea;
    }

    /**
     * The grid has two columns but receives only the description label, which stretches
     * horizontally.
     */
    protected void fillHeaderComposite(final Composite parent) {
        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        parent.setLayout(gl);
        Label label = DialogUtils.createLabel(parent, fDescriptionDialog, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        label.setLayoutData(gd);
    }

    private void createTable(Composite parent) {
        Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        selComponent.setLayout(layout);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(selComponent);

        Composite comp = DialogUtils.createComposite(selComponent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        comp.setLayoutData(gd);
        fillHeaderComposite(comp);

        Table table = DialogUtils.createTable(selComponent, SWT.FULL_SELECTION | SWT.MULTI
                | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        TableColumn column = null;
        int widthChars = 0;
        // For example, at c = 2 the empty name makes the column non-resizable, with a width of 4
        // characters.
        for (int c = 0; c < PROPERTY_NAMES.length; c++) {
            column = new TableColumn(table, SWT.LEFT, c);
            if (StringUtils.isEmpty(PROPERTY_NAMES[c])) {
                column.setResizable(false);
            }
            column.setText(PROPERTY_NAMES[c]);
            widthChars += PROPERTY_COLUMN_WIDTH[c];
            column.setWidth(convertWidthInCharsToPixels(PROPERTY_COLUMN_WIDTH[c]));
        }
        gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        gd.widthHint = convertWidthInCharsToPixels(widthChars);
        // Reserves about 20 text lines of height before the table has to scroll.
        gd.heightHint = convertHeightInCharsToPixels(20);
        table.setLayoutData(gd);

        viewer = new TableViewer(table);

        CellEditor[] editors = new CellEditor[PROPERTY_NAMES.length];
        // Column 0 has an editor, but canModify returns false for it, so that editor never opens.
        editors[0] = new TextCellEditor(table, SWT.READ_ONLY);
        MFComboBoxCellEditor targetItemChooser = new MFComboBoxCellEditor(
        		table, new String[0], SWT.READ_ONLY, true);
        // Offers the full ComputationMode.LABELS for every row. getValue and modify exchange an
        // index into this list with ComputationMode.values(), so LABELS must follow the same order
        // as values().
        targetItemChooser.setDynamicItemsProvider(new Function<Object, String[]>() {

            @Override
            public String[] apply(Object input) {
                PageComponentInfo inputData = (PageComponentInfo) input;
                String[] items = ComputationMode.LABELS;
                return inputData != null ? items : EMPTY_NAMES;
            }
        });
        editors[1] = targetItemChooser;
        editors[2] = new CheckboxCellEditor(table);

        viewer.setColumnProperties(PROPERTY_NAMES);
        viewer.setCellEditors(editors);
        viewer.setCellModifier(new ICellModifier() {

            @Override
            public boolean canModify(final Object element, final String property) {
                if (!(element instanceof PageComponentInfo)) {
                    return false;
                }
                PageComponentInfo info = (PageComponentInfo) element;
                if (PROPERTY_NAMES[1].equals(property)) {
                    return true;
                } else if (PROPERTY_NAMES[2].equals(property)) {
                    if (ComputationMode.UNDEFINED != info.getCurrentMode()) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }

            @Override
            public Object getValue(final Object element, final String property) {
                if (element instanceof PageComponentInfo) {
                    PageComponentInfo info = (PageComponentInfo) element;
                    if (PROPERTY_NAMES[1].equals(property)) {
                        // The current mode's position in values() selects the combo item. For
                        // example, a mode at position 2 preselects the third label.
                        return ArrayUtils.indexOf(ComputationMode.values(),
                                info.getCurrentMode());
                    } else if (PROPERTY_NAMES[2].equals(property)) {
                        // A constant value for the checkbox. modify ignores the value for this
                        // column.
                        return true;
                    }
                }
                return StringUtils.EMPTY;
            }

            @Override
            public void modify(final Object element, final String property,
                    final Object value) {
                // Here JFace passes the TableItem rather than the row element, so the
                // PageComponentInfo is read from its data.
                TableItem tableItem = (TableItem) element;
                Object data = tableItem.getData();
                if (!(data instanceof PageComponentInfo)) {
                    return;
                }
                PageComponentInfo info = (PageComponentInfo) data;
                if (PROPERTY_NAMES[1].equals(property)) {
                    Integer newIndex = (Integer) value;
                    // A negative index, meaning no combo item was chosen, leaves the mode
                    // unchanged.
                    if (newIndex < 0) {
                        return;
                    }
                    info.setCurrentMode(ComputationMode.values()[newIndex]);
                } else if (PROPERTY_NAMES[2].equals(property)) {
                    // Any edit of the clear column resets the mode. The row then shows the
                    // inherited mode or AUTO_LABEL.
                    info.setCurrentMode(ComputationMode.UNDEFINED);
                }
                // Redraws only this row, so its label, delete icon and gray colour all follow the
                // new mode.
                viewer.refresh(data);
            }
        });

        viewer.setLabelProvider(TABLE_LABEL_PROVIDER);
        viewer.setContentProvider(new ArrayContentProvider());
        // Sorted once, when the input is set. No sorter is attached to the viewer, so the row
        // order stays fixed afterwards.
        List<PageComponentInfo> tableInput = Lists.newArrayList(dialogInput);
        Collections.sort(tableInput, TABLE_COMPARATOR);
        viewer.setInput(tableInput);
    }

    public Map<String,String> getResult() {
        // Set equality compares id, inherited mode and current mode for every row. Unchanged input
        // returns null, while clearing every mode returns an empty map. For example, if row A
        // starts with mode M and the user clears it, the sets differ and the result is {}.
        if (this.dialogInput.equals(this.initialInput)) {
            return null;
        }
        Map<String, String> resultMap = Maps.newHashMap();
        for (PageComponentInfo unitInfo : this.dialogInput) {
            // Rows left at UNDEFINED are omitted, so only enforced modes reach the caller.
            if (unitInfo.currentMode!=ComputationMode.UNDEFINED) {
                resultMap.put(unitInfo.id, unitInfo.currentMode.attributeValue);
            }
        }
        return resultMap;
    }

    private static final class TableLabelProvider extends LabelProvider implements
            ITableLabelProvider, ITableColorProvider {

        @Override
        public String getColumnText(final Object element, final int columnIndex) {
            // Assumes every row is a PageComponentInfo.
            PageComponentInfo info = (PageComponentInfo) element;
            if (columnIndex == 0) {
                return WebMLElementLabelProvider.INSTANCE.getText(info.fPageComponent);
            } else if (columnIndex == 1) {
                // The Mode column shows the current mode if it is set, otherwise the inherited
                // mode, otherwise "<Auto>". For example, a row with current UNDEFINED and
                // inherited M shows M's label in gray.
                ComputationMode currentMode = info.getCurrentMode();
                if (currentMode != ComputationMode.UNDEFINED) {
                    return currentMode.attributeLabel;
                } else if (info.inheritedMode != ComputationMode.UNDEFINED) {
                    return info.inheritedMode.attributeLabel;
                } else {
                    return AUTO_LABEL;
                }
            } else if (columnIndex == 2) {
                return StringUtils.EMPTY;
            }
            return null;
        }

        @Override
        public Image getColumnImage(final Object element, final int columnIndex) {
            PageComponentInfo info = (PageComponentInfo) element;
            if (columnIndex == 0) {
                return WebMLElementLabelProvider.INSTANCE.getImage(info.fPageComponent);
            } else if (columnIndex == 2) {
                // The delete icon appears only on rows whose mode can be cleared.
                ComputationMode currentMode = info.getCurrentMode();
                if (currentMode != ComputationMode.UNDEFINED) {
                    return CommonImage.DELETE.get();
                }
            }

            return null;
        }

        @Override
        public Color getForeground(final Object element, final int columnIndex) {
            PageComponentInfo info = (PageComponentInfo) element;
            if (columnIndex == 1) {
                ComputationMode currentMode = info.getCurrentMode();
                // Gray marks text that comes from the inherited mode or "<Auto>" rather than a
                // mode set in this dialog.
                if (currentMode == ComputationMode.UNDEFINED) {
                    return Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
                }
            }
            return null;
        }

        @Override
        public Color getBackground(final Object element, final int columnIndex) {
            return null;
        }
    }

    /**
     * One table row: a page component with its fixed id, the mode it carries itself, and the mode
     * chosen in this dialog. Only modifiable instances accept a new current mode.
     */
    private static final class PageComponentInfo {
        public final String id;
        public final IPageComponent fPageComponent;
        private final ComputationMode inheritedMode;
        private ComputationMode currentMode;
        private final boolean modifiable;

        public PageComponentInfo(IPageComponent pageComponent, ComputationMode currentMode,
                boolean modifiable) {
            this.modifiable = modifiable;
            fPageComponent = pageComponent;
            Preconditions.checkNotNull(pageComponent);
            // Each component must have a non-empty id, which serves as the row's identity and as
            // the key in the result map.
            this.id = pageComponent.valueOf("@id");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(this.id));
            // The inherited mode is read from the component's own computation-mode attribute and
            // must map to a non-null mode.
            this.inheritedMode = ComputationMode.getByValue(pageComponent.valueOf(
                    "@"
                            + AbstractWebMLElementClipboardHandler.COMPUTATION_MODE_PROPERTY.getAttributeName()));
            Preconditions.checkNotNull(this.inheritedMode);
            this.currentMode = currentMode;
            Preconditions.checkNotNull(this.currentMode);
        }

        public void setCurrentMode(ComputationMode currentMode) {
            // Baseline copies reject changes, so the baseline cannot drift away from the initial
            // state.
            Preconditions.checkState(modifiable);
            this.currentMode = currentMode;
            Preconditions.checkNotNull(this.currentMode);
        }

        public ComputationMode getCurrentMode() {
            return currentMode;
        }

        public PageComponentInfo createUnmodifiableCopy() {
            // Reads the id and inherited mode again from the same component and copies the current
            // mode, so the copy equals this row.
            return new PageComponentInfo(this.fPageComponent, this.currentMode, false);
        }

        @Override
        public String toString() {
            // Produces text such as "PageComponentInfo[id]=M  {I} modifiable=true".
            return PageComponentInfo.class.getSimpleName() + "[" + id + "]=" + currentMode + "  {" + inheritedMode + "} modifiable="
                    + modifiable;
        }

        @Override
        public int hashCode() {
            // Hashing by id alone keeps the hash stable while currentMode changes inside a
            // HashSet.
            return id.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PageComponentInfo)) {
                return false;
            }
            PageComponentInfo other = (PageComponentInfo) obj;
            if (!this.id.equals(other.id)) {
                return false;
            }
            if (this.inheritedMode != other.inheritedMode) {
                return false;
            }
            if (this.currentMode != other.currentMode) {
                return false;
            }
            return true;
        }
    }
}
