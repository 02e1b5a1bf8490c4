/*
 * Builds an appearance section, marked for bulk selections through IBulkSection, whose only item
 * hides or shows the container. The item is created only when AlphaFigureManager.ENABLED is true,
 * so refresh null-checks it and does nothing if the flag was off at creation.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class ContainerAppearancePropertySection extends AbstractWebMLPropertySection implements IBulkSection {

    private HideContainerPropertyItem showItem;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);
        Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
        int externalEditorsCount = 0;
        if (AlphaFigureManager.ENABLED) {
            showItem = new HideContainerPropertyItem(externalEditorsCount);
            showItem.createControls(gridComposite, this);
        }
    }

    protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement,
            IProject[] referencedProjects) {
        if (showItem != null) {
            showItem.refresh(models, model, commonParent, null);
            // The enabled state is computed from the full selection, the single model and the
            // common parent together.
            showItem.setEnabled(HideContainerPropertyItem.computeEnableState(models, model, commonParent));
        }
        // Locked only in non-editable projects, and only when the item exists.
        if (!isEditableProject && showItem != null) {
            showItem.setEditable(false);
        }
    }

}
