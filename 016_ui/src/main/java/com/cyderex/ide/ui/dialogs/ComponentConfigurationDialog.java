/*
 * Shows a resizable dialog whose table has one row per entry of the input list, with the component
 * type in the first column and one 16-pixel status icon per layout Key in the next six columns.
 * Selecting a row pushes that entry to a panel of layout items, one per Key, and those items are
 * disabled while nothing is selected. Both the cell icons and the static validity check compare
 * each non-empty layout path against the values ComponentConfigurationLayoutItem offers for the
 * holder's referenced projects, and an unknown path gets an error overlay. Pressing OK runs
 * computeResult before the standard close.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.IComponentConfigurationHolder;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.ui.dialogs.ComponentConfigurationInfo.Key;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;

public class ComponentConfigurationDialog extends SelectionDialog {
    /**
     * Supplies the table cells: column 0 shows the component type's label and icon, and column n
     * from 1 on shows the icon of Key.values()[n - 1], so column 3 is FRAME_LAYOUT.
     */
    private final class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
        @Override
        public String getColumnText(Object element, int columnIndex) {
            // Only the type column carries text; the six Key columns show icons only.
            if (columnIndex > 0) {
                return null;
            }
            ComponentConfigurationInfo unitInfo = (ComponentConfigurationInfo) element;
            ComponentsProjectType supportComponentsProjectType = unitInfo
                .getComponentsProjectType();
            if (supportComponentsProjectType == null) {
                return null;
            }
            String unitTypeName = unitInfo.getUnitType();
            ITopPluginType unitType = UnitsPlugin.getUnitModel(
                supportComponentsProjectType).getTopPluginType(unitTypeName,
                    getReferencedProjects());
            
            // Falls back to the raw type name when the unit model has no matching top plugin type,
            // so an unknown type still gets a readable row.
            return unitType == null ? unitTypeName : unitType.getLabel();
        }

        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            ComponentConfigurationInfo unitInfo = (ComponentConfigurationInfo) element;
            switch (columnIndex) {
                case 0:
                    ComponentsProjectType supportComponentsProjectType = unitInfo
                        .getComponentsProjectType();
                    if (supportComponentsProjectType == null) {
                        return null;
                    }
                    return ComponentsImages.getByComponentTypeName(
                        unitInfo.getUnitType(), getReferencedProjects(),
                            supportComponentsProjectType);
                default:
                    // Column 1 maps to STYLE and column 6 to FIELD_LAYOUT; the table has exactly
                    // six such columns, one per Key constant.
                    Key cKey = Key.values()[columnIndex - 1];
                    String value = unitInfo.getLayoutPath(cKey);
                    // An empty path means the Key is unset, so the cell stays blank; a set path
                    // that fails the check against refElem shows the error overlay instead of the
                    // Key's own icon.
                    if (!value.equals("")) {
                        if (!isCompConfValid(unitInfo, refElem, cKey)) {
                            return MFImages.get(MFImages.Key.ERROR_OVR);
                        }
                        return StylesImages.get(Key.values()[columnIndex - 1]
                            .getImageKey());
                    }
                    return null;
            }
        }
    }

    /**
     * Returns false only when the holder has a first configuration and the info's non-empty path
     * for cKey is not among the values allowed for that Key in the configuration's referenced
     * projects; a holder without configurations, or a null or empty path, counts as valid.
     */
    public static boolean isCompConfValid(
        ComponentConfigurationInfo unitInfo,
        IComponentConfigurationHolder holder, Key cKey) {
        // only the first component configuration of the holder is checked
        Iterator<?> iterator = holder.getComponentConfigurationList().iterator();
        if (iterator.hasNext()) {
            IComponentConfiguration compConf = (IComponentConfiguration) iterator.next();
            String value = unitInfo.getLayoutPath(cKey);
            if (Strings.isNullOrEmpty(value)) {
                return true;
            }
            IProject[] refProjects = MFPlugin.getDefault()
                .getReferencedProjects(compConf.getWebProject());
            List<String> values = ComponentConfigurationLayoutItem.getValues(unitInfo, cKey, refProjects);
            // For FRAME_LAYOUT the literal "None" is also accepted; the values are copied first so
            // the list returned by getValues is not altered.
            if (Key.FRAME_LAYOUT == cKey) {
                values = Lists.newArrayList(values);
                values.add("None");
            }
            if (!values.contains(value)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Row objects, handed to the viewer as they are through ArrayContentProvider.
     */
    private List<ComponentConfigurationInfo> dialogInput;
    private TableViewer viewer;
    /**
     * One layout item per Key, filled in createSelectionComponent; updateProperties reads it, so
     * it must not run before the dialog area exists.
     */
    private Map<Key, ComponentConfigurationLayoutItem> layoutItems;
    /**
     * Holder whose web project supplies the referenced projects for labels, icons and validation.
     */
    private final IComponentConfigurationHolder refElem;

    public ComponentConfigurationDialog(Shell parent,
        List<ComponentConfigurationInfo> dialogInput,
            IComponentConfigurationHolder refElem) {
        super(parent);
        setTitle("Component Configuration");
        this.dialogInput = dialogInput;
        this.refElem = refElem;
        // Adds resizing to the inherited shell style.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    /**
     * Looked up anew on each call, and label rendering calls it for every cell it draws.
     */
    private IProject[] getReferencedProjects() {
        return MFPlugin.getDefault()
            .getReferencedProjects(refElem.getWebProject());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite selComponent = createSelectionComponent(area);
        GridData gd = new GridData(GridData.FILL_BOTH);
        selComponent.setLayoutData(gd);
        return area;
    }

    /**
     * Builds a two-column grid: a row of two labels, then the table on the left and the property
     * panel on the right.
     */
    private Composite createSelectionComponent(Composite parent) {
        Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        selComponent.setLayout(layout);

        DialogUtils.createLabel(selComponent, "Component type:", SWT.NONE);
        DialogUtils.createLabel(selComponent, "Layout properties:",
            0);
        Table table = DialogUtils.createTable(selComponent, SWT.SINGLE | SWT.H_SCROLL
            | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
        table.setFont(JFaceResources.getDialogFont());
        table.setLinesVisible(true);

        GridData gd = new GridData(GridData.FILL_BOTH);
        // Leaves room for the 40-character type column plus six 16-pixel icon columns, that is, 40
        // characters plus 96 pixels.
        gd.widthHint = convertWidthInCharsToPixels(40) + 6 * 16;
        gd.heightHint = convertHeightInCharsToPixels(20);
        table.setLayoutData(gd);
        TableColumn col = new TableColumn(table, SWT.NONE, 0);
        col.setWidth(convertWidthInCharsToPixels(40));
        // Creates columns 1 to 6, one per Key, each 16 pixels wide.
        for (int i = 0; i < 6; i++) {
            col = new TableColumn(table, i == 0 ? SWT.LEFT : SWT.CENTER, i + 1);
            col.setWidth(16);
        }
        viewer = new TableViewer(table);
        viewer.setLabelProvider(new TableLabelProvider());
        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setInput(dialogInput);
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                updateProperties();
            }
        });

        Composite propComponent = DialogUtils.createComposite(selComponent, SWT.NONE);
        gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = convertWidthInCharsToPixels(70);
        gd.heightHint = convertHeightInCharsToPixels(20);
        propComponent.setLayoutData(gd);

        layout = new GridLayout();
        // The layout items created below take this six-column composite as their parent.
        layout.numColumns = 6;
        layout.marginWidth = 2;
        layout.marginHeight = 2;
        propComponent.setLayout(layout);

        this.layoutItems = new EnumMap<Key, ComponentConfigurationLayoutItem>(
            Key.class);
        for (Key key : Key.values()) {
            ComponentConfigurationLayoutItem layoutItem = new ComponentConfigurationLayoutItem(
                propComponent, this, this.refElem, key, viewer);
            this.layoutItems.put(key, layoutItem);
        }
        // A freshly created viewer has no selection, so this first call disables all layout items.
        updateProperties();
        // The help context id is this prefix plus the simple class name.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(selComponent,
            "com.cyderex.ide.ui." + this.getClass().getSimpleName());
        return selComponent;
    }

    /**
     * Refreshes every layout item from the first selected row; since the table is created with
     * SWT.SINGLE, that is the only selected row. An empty selection disables every item instead.
     */
    public void updateProperties() {
        IStructuredSelection selection = (IStructuredSelection) viewer
            .getSelection();
        if (!selection.isEmpty()) {
            ComponentConfigurationInfo unitInfo = (ComponentConfigurationInfo) selection
                .toList().get(0);
            for (Key key : Key.values()) {
                this.layoutItems.get(key).update(unitInfo);
            }
        } else {
            for (Key key : Key.values()) {
                this.layoutItems.get(key).disableLayoutItem();
            }
        }
    }

    /**
     * Does nothing here; okPressed calls it before super.okPressed closes the dialog, so an
     * override runs while the dialog is still open.
     */
    protected void computeResult() {
    }

    @Override
    protected void okPressed() {
        computeResult();
        super.okPressed();
    }
}
