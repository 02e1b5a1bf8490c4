/*
 * Builds the property section for mobile cells, with a three-state checkbox whose value lives not
 * on the cell but on the custom location three parent levels above it. createControls lays out the
 * label, element layout, component configuration and checkbox items on one grid. refresh enables
 * the checkbox only when that custom location exists and sits in a screen or toolbar. The static
 * findCustomLocation lookup is used by the checkbox's read path, its write path and refresh, so
 * all three work on the same element.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.core.operations.CustomLocationClipboardHandler;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.styles.core.IElementLayout.Type;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class CellGrSysLayoutMobilePropertySection extends AbstractLayoutPropertySection {

    private NewBooleanPropertyItem customizeContentItem;

    @Override
    public void createControls(Composite parent,
            TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);
        Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
        int externalEditorsCount = 3;
        createLabelPropertyItem(gridComposite, externalEditorsCount);
        // Element layout items for FRAME, CELL, ATTRIBUTE, FIELD and EVENT, in that display order;
        // no style item or GRID item is created here.
        createElementLayoutPropertyItem(gridComposite, Type.FRAME, externalEditorsCount);
        createElementLayoutPropertyItem(gridComposite, Type.CELL, externalEditorsCount);
        createElementLayoutPropertyItem(gridComposite, Type.ATTRIBUTE, externalEditorsCount);
        createElementLayoutPropertyItem(gridComposite, Type.FIELD, externalEditorsCount);
        createElementLayoutPropertyItem(gridComposite, Type.EVENT, externalEditorsCount);
        createLayoutComponentConfigurationPropertyItem(gridComposite, externalEditorsCount);
        customizeContentItem = new NewBooleanPropertyItem(CustomLocationClipboardHandler.CUSTOMIZE_CONTENT_PROPERTY.getAttributeName(), CustomLocationClipboardHandler.CUSTOMIZE_CONTENT_PROPERTY.getLabel(), externalEditorsCount) {
            @Override
            protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
                ICell cell = (ICell) model;
                ICustomLocation customLocation = findCustomLocation(cell);
                // CHECKED only when the custom location exists and its attribute equals exactly
                // "true"; a missing location, a missing attribute or other text such as "TRUE"
                // shows UNCHECKED.
                if(customLocation != null && "true".equals(customLocation.valueOf("@" + getAttributeName())))
                    return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
                else 
                    return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
            }

            @Override
            protected void applyChanges(boolean newValue, MFPropertySection propSection) {
                ICell cell = (ICell) propSection.getSingleModel();
                ICustomLocation customLocation = findCustomLocation(cell);
                // Writing needs the custom location; without it the error is logged and the change
                // is dropped without issuing a command.
                if(customLocation == null) {
                    Logs.logError("Unexpected state", WRUIPlugin.getDefault().getBundle());
                    return;
                }
                // Unchecking passes null rather than "false", which getSingleState also reads as
                // UNCHECKED.
                SetAttributeCommand cmd = new SetAttributeCommand(customLocation, getAttributeName(), newValue ? "true" : null, "webml", propSection.getEditPartViewer());
                propSection.valueChanged(attrName, cmd, "Set " + getLabelText());
            }
        };
        customizeContentItem.createControls(gridComposite, this);
    }
    
    @Override
    protected void refresh(List<IMFElement> models, IMFElement model,
            IMFElement commonParent, boolean isEditableProject,
            AbstractLayoutModelExplorer<?> layoutHelper) {
        customizeContentItem.refresh(models, model, commonParent, null);
        ICustomLocation customLocation = findCustomLocation((ICell) model);
        // A custom location in any container other than an IScreen or IToolbar leaves the box
        // shown but disabled.
        customizeContentItem.setEnabled(
                customLocation != null && (customLocation.getParentCustomLocationContainer() instanceof IScreen ||  customLocation.getParentCustomLocationContainer() instanceof IToolbar));
        if (!isEditableProject) {
            customizeContentItem.setEditable(false);
        }
    }
    
    /**
     * Returns null for a null cell or a cell without a root element. Otherwise it climbs three
     * parents from the cell and returns that element only if it is an ICustomLocation; any other
     * great-grandparent yields null.
     */
    public static ICustomLocation findCustomLocation(ICell cell) {
        if(cell == null || cell.getRootElement() == null)
            return null;
        IMFElement parent = cell.getParentElement().getParentElement().getParentElement();
        if(parent instanceof ICustomLocation)
            return (ICustomLocation)parent;
        return null;
    }

    @Override
    protected boolean doEvaluateEditablePropertySection(IMFElement model,
            IProject project) {
        // The superclass check runs first and a false there ends it; only a passing model is then
        // decided by belongToViewerModel().
        if (!super.doEvaluateEditablePropertySection(model, project)) {
            return false;
        }
        return belongToViewerModel();
    }
}
