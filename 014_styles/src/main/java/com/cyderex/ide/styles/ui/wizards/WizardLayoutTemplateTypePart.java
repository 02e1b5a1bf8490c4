/*
 * Builds the part of a layout-template wizard page where the user picks a layout template type
 * from a row of radio buttons and, for the component type, a component from a table, and reports
 * each choice back to the owning page. The constructor resolves the application type and the
 * components project type from the nature id. Both later filter what is offered. createControl
 * must run before selectType, selectViewComponent or getSelectedViewComponentType, since they use
 * the radios and the viewer it creates. The table is enabled only while the COMPONENT radio is
 * selected.
 */
package com.cyderex.ide.styles.ui.wizards;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IElementLayout.Type;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.ui.viewers.PluginElementsLabelProvider;
import com.cyderex.model.ApplicationType;
import com.cyderex.model.layout.LayoutType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

final class WizardLayoutTemplateTypePart {
    private final WizardLayoutTemplateTypePage page;

    /**
     * Holds a button only for the types the application type supports, so a lookup for any other
     * type returns null.
     */
    private final Map<Type, Button> radios = new EnumMap<IElementLayout.Type, Button>(
            Type.class);

    private TableViewer unitViewer;

    private Table unitTable;

    private final String natureId;

    private final ApplicationType applicationType;

    private final ComponentsProjectType componentsProjectType;

    public WizardLayoutTemplateTypePart(
            WizardLayoutTemplateTypePage page,
            String natureId) {
        this.page = Preconditions.checkNotNull(page);
        this.natureId = natureId;
        // Used to decide which radios are created and which component types are listed.
        this.applicationType = StylesPlugin.getApplicationType(natureId);
        this.componentsProjectType = ComponentsProjectType
                .getSupportedType(natureId);
        // A missing project type is only logged; the part still builds, but the component table
        // stays empty because initUnitSection skips the listing when this is null.
        if (componentsProjectType == null) {
            Logs.logError("Missing components project type", StylesPlugin
                    .getDefault().getBundle());
        }
    }

    public String getNatureId() {
        return natureId;
    }

    /**
     * The type radios are built before the unit section, so the radios exist when the table's
     * initial enable state is computed.
     */
    public Composite createControl(Composite parent) {
        final Composite topLevel = new Composite(parent, SWT.NONE);
        topLevel.setLayout(new GridLayout());
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
                .applyTo(topLevel);
        topLevel.setFont(parent.getFont());

        initTypeSection(topLevel);

        initUnitSection(topLevel);

        return topLevel;
    }

    private void initTypeSection(Composite comp) {
        final Label typeLabel = new Label(comp, SWT.LEFT);
        typeLabel.setFont(comp.getFont());
        typeLabel.setText("Choose the type of template you want to create:");

        final Composite pageTemplates = new Composite(comp, SWT.NONE);
        // Four equal-width columns; a fifth supported type wraps onto a second row.
        pageTemplates.setLayout(new GridLayout(4, true));
        pageTemplates.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
        pageTemplates.setFont(comp.getFont());

        for (final IElementLayout.Type layoutType : IElementLayout.Type
                .values()) {
            final LayoutType type = layoutType.type;
            // Unsupported types get no button and no map entry, which is why
            // isSelectedComponentType has to tolerate a missing button.
            if (type.isSupported(applicationType)) {
                final Button button = new Button(pageTemplates, SWT.RADIO);
                radios.put(layoutType, button);
                button.setSelection(false);
                button.setText(layoutType.label);
                button.setImage(StylesImages.getByLayoutType(layoutType));
                button.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        final Button b = (Button) e.getSource();
                        // SWT sends a selection event both to the radio being turned off and to
                        // the one turned on; only the one turned on reacts, so the page is
                        // notified once per change.
                        if (b.getSelection()) {
                            refreshUnitViewerEnableState();
                            page.notifySelectedType(layoutType);
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets the radios programmatically. SWT's setSelection fires no listener, so the page is not
     * notified here and the enable state is refreshed by hand. A type with no button, or null,
     * leaves every radio off and disables the table.
     */
    void selectType(final IElementLayout.Type layoutType) {
        for (Entry<Type, Button> entry : radios.entrySet()) {
            entry.getValue().setSelection(layoutType == entry.getKey());
        }
        refreshUnitViewerEnableState();
    }

    private void initUnitSection(Composite comp) {
        final Label unitLabel = new Label(comp, SWT.LEFT);
        unitLabel.setFont(comp.getFont());
        unitLabel.setText("Choose the component:");

        this.unitTable = new Table(comp, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        // Starts disabled because no radio is selected yet.
        this.unitTable.setEnabled(false);
        this.unitTable.setSize(200, 200);
        this.unitViewer = new TableViewer(unitTable);
        final GridData data = new GridData(GridData.FILL_BOTH);
        // The height hint reserves room for the table in the grid layout; the size set above is
        // overridden once the layout runs.
        data.heightHint = 200;
        unitTable.setLayoutData(data);

        unitViewer
                .setLabelProvider(new PluginElementsLabelProvider());

        // A type is kept only if it is a content component type, can place a layout component, and
        // is supported by the application type.
        final List<ITopPluginType> units = new ArrayList<ITopPluginType>();
        if (componentsProjectType != null) {
            for (IUnitProject unitPrj : UnitsPlugin
                    .getUnitModel(componentsProjectType).getUnitProjects(null)) {
                for (ITopPluginType type : unitPrj.getTopPluginTypes()) {
                    if ((type instanceof IComponentType) && ((IComponentType) type).isContent()) {
                        if (((IComponentType) type).canPlaceLayoutComponent()) {
                            if (StylesPlugin.supportComponent(applicationType,
                                    type)) {
                                units.add(type);
                            }
                        }
                    }
                }
            }
            // Sorted by the types' natural ordering so the table has a stable order.
            Collections.sort(units);
        }

        // The list is turned into an array once, here. The content provider ignores its input and
        // always returns this array, so the table is not recomputed later.
        final Object[] supportedUnits = units.toArray();
        final IStructuredContentProvider contentProvider = new IStructuredContentProvider() {
            public void dispose() {
            }

            public void inputChanged(Viewer viewer, Object oldInput,
                    Object newInput) {
            }

            public Object[] getElements(Object inputElement) {
                return supportedUnits;
            }
        };

        unitViewer.setContentProvider(contentProvider);
        // A placeholder input makes the viewer ask the content provider for its elements.
        unitViewer.setInput(new Object());

        refreshUnitViewerEnableState();
        unitViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {
                page.notifyUnitTypeChanged();
            }
        });
        // A double-click records the choice and moves to the next page, but only when the page
        // reports that it can move on.
        unitViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                page.notifyUnitTypeChanged();
                if (page.canFlipToNextPage()) {
                    page.getContainer().showPage(page.getNextPage());
                }
            }
        });
    }

    private void refreshUnitViewerEnableState() {
        unitTable.setEnabled(isSelectedComponentType());
    }

    /**
     * A null type leaves the current table selection unchanged.
     */
    void selectViewComponent(final ITopPluginType unitType) {
        if (unitType != null)
            unitViewer.setSelection(new StructuredSelection(unitType));
    }

    ITopPluginType getSelectedViewComponentType() {
        final StructuredSelection sel = (StructuredSelection) unitViewer
                .getSelection();
        // Returns null when nothing is selected.
        return (ITopPluginType) sel.getFirstElement();
    }

    boolean isSelectedComponentType() {
        final Button button = radios.get(IElementLayout.Type.COMPONENT);
        // False when the application type does not support COMPONENT, because no button exists for
        // it.
        return button != null && button.getSelection();
    }
}
