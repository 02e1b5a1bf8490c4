/*
 * Builds the master table of the components page, with one row for each component type the style
 * can lay out. Each row is that type's ComponentConfiguration element or a detached placeholder.
 * refresh rebuilds the rows from the units model and the layout element. The label provider shows
 * the component label and, in five narrow columns, an icon for each layout key that is set.
 * Selection changes are passed to the managed form so the details part can follow the selected
 * row.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import java.util.List;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class ComponentsHierarchyPart extends SectionPart {

    private TableViewer viewer;
    private LayoutConfigurationEditorPage editorPage;

    public ComponentsHierarchyPart(Composite parent, FormToolkit toolkit, LayoutConfigurationEditorPage editorPage) {
        super(parent, toolkit, Section.TITLE_BAR);

        this.editorPage = editorPage;
        getSection().setText("Components");
        getSection().marginWidth = 3;

        Composite client = createClientComposite(getSection(), 2, toolkit);
        
        Table table = toolkit.createTable(client,
                SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        table.setFont(JFaceResources.getDialogFont());
        table.setLinesVisible(true);
        GridData gd = new GridData(GridData.FILL_BOTH);
        // The name column is 35 characters wide, and the extra 80 pixels cover the five 16-pixel
        // icon columns (5 × 16 = 80).
        gd.widthHint = DialogUtils.convertWidthInCharsToPixels(table, 35) + 80;
        gd.heightHint = DialogUtils.convertHeightInCharsToPixels(table, 20);
        table.setLayoutData(gd);
        
        // a name column followed by one icon column per configuration key
        TableColumn col = new TableColumn(table, SWT.LEFT, 0);
		col.setWidth(DialogUtils.convertWidthInCharsToPixels(table, 35));
		// Five columns, one for each ComponentConfigurationKey: column i + 1 shows the icon of
		// values()[i].
		for (int i = 0; i < 5; i++) {
			col = new TableColumn(table, i == 0 ? SWT.LEFT : SWT.CENTER, i + 1);
			col.setWidth(16);
        }
        
        viewer = new TableViewer(table);;
        viewer.setLabelProvider(new TableLabelProvider(editorPage.getComponentsProjectType()));
        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setComparator(new ViewerComparator());
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent e) {
                // Republishing the selection through the managed form is what lets the details
                // part switch to the selected element.
                getManagedForm().fireSelectionChanged(ComponentsHierarchyPart.this, e.getSelection());
            }
        });
    }

    public TableViewer getViewer() {
        return viewer;
    }

    /**
     * Creates a grid composite with 4-pixel margins and the given number of columns, and installs
     * it as the section's client.
     */
    protected final Composite createClientComposite(Section section, int numCols, FormToolkit toolkit) {
        final Composite client= toolkit.createComposite(section);
        final GridLayout layout= new GridLayout();
        layout.marginWidth= 4;
        layout.marginHeight= 4;
        layout.numColumns= numCols;
        client.setLayout(layout);
        section.setClient(client);
        toolkit.paintBordersFor(client);
        return client;
    }

    @Override
    public void refresh() {
        super.refresh();
        // Each refresh rebuilds the whole row list from the current model and layout element.
        viewer.setInput(getComponentConfigurations());
    }

    private List<Element> getComponentConfigurations() {
        List<Element> elems= Lists.newArrayList();

        ComponentsProjectType componentsProjectType= editorPage.getComponentsProjectType();
        if (componentsProjectType == null) {
            return elems;
        }
        Element layoutElem= editorPage.getLayoutElement();
        Set<String> unitNames= Sets.newHashSet();
        for (IUnitProject unitProject : UnitsPlugin.getUnitModel(componentsProjectType).getUnitProjects(null)) {
            for (ITopPluginType unitType : unitProject.getTopPluginTypes()) {
                // A type is listed only if it is content, can place a layout component, and is
                // supported by the style project.
                if (unitType instanceof IComponentType && ((IComponentType) unitType).isContent()
                        && ((IComponentType) unitType).canPlaceLayoutComponent()
                        && editorPage.getStyleProject().supportComponent(unitType)) {
                    String unitName= unitType.getName();
                    // The name set drops a type name that appears in more than one unit project,
                    // so the first one found is kept.
                    if (!unitNames.contains(unitName)) {
                        unitNames.add(unitName);
                        Element unitConfElem= (Element) layoutElem
                                .selectSingleNode("ComponentConfiguration[@componentType = '" + unitName + "']");
                        if (unitConfElem != null) {
                            elems.add(unitConfElem);
                        } else {
                            // detached placeholder for components not yet configured
                            elems.add(DocumentHelper.createElement("ComponentConfiguration").addAttribute("componentType",
                                	unitName));
                        }
                    }
                }
            }
        }
        return elems;
    }

    private static final class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

    	private final ComponentsProjectType componentsProjectType;
    	
        public TableLabelProvider(ComponentsProjectType componentsProjectType) {
            this.componentsProjectType= componentsProjectType;
        }

		@Override
		public String getText(Object element) {
			// ViewerComparator sorts by this text, so rows are ordered by the name column.
			return getColumnText(element, 0);
		}
        
        public String getColumnText(Object element, int columnIndex) {
            // The icon columns show images only.
            if (columnIndex > 0) {
                return null;
            }
            Element unitConf= (Element)element;
            // A missing attribute yields "", and the raw type name is shown when there is no
            // project type or the model does not know the type.
            String unitTypeName= unitConf.attributeValue("componentType", "");
            if (componentsProjectType == null) {
            	return unitTypeName;
            }
            ITopPluginType unitType = UnitsPlugin.getUnitModel(componentsProjectType).getTopPluginType(unitTypeName, null);
            if (unitType == null) {
            	return unitTypeName;
            }
            return unitType.getLabel();
        }

        public Image getColumnImage(Object element, int columnIndex) {
            Element unitConf= (Element)element;
            String unitTypeName= unitConf.attributeValue("componentType");
            switch (columnIndex) {
            case 0:
            	if (componentsProjectType == null) {
                	return null;
                }
                return ComponentsImages.getByComponentTypeName(unitTypeName, null, componentsProjectType);
            default:
	            // Column index k maps to values()[k - 1], so column 1 is COMPONENT_LAYOUT and
	            // column 5 is FIELD_LAYOUT; any non-empty attribute value shows that key's icon.
	            String value = getLayoutPath(unitConf, ComponentConfigurationKey.values()[columnIndex - 1]);
	            if (!value.equals("")) {
	                return StylesImages.get(ComponentConfigurationKey.values()[columnIndex- 1].getImageKey());
	            } else {
	                return null;
	            }
            }
        }
        
        private String getLayoutPath(Element unitConf, ComponentConfigurationKey unitConfKey) {
            // Defaulting to "" makes a missing attribute count as not configured.
            return unitConf.attributeValue(unitConfKey.getAttributeName(), "");
        }

    }

}
