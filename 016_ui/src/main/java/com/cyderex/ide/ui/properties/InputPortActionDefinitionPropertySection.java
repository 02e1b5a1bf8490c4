/*
 * Section for an input port definition that shows a single id row. createControls builds the
 * superclass controls first, then a main grid composite under the parent for the id item.
 * doRefresh updates that item from the selection. The section counts as editable only if the
 * superclass check passes and belongToViewerModel is true.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IInputPortDefinition;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class InputPortActionDefinitionPropertySection extends AbstractPortDefinitionPropertySection<IInputPortDefinition> {

	private IdPropertyItem idItem;

	@Override
    public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);
        final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

        // No external editors are reserved for this row.
        final int externalEditorsCount = 0;
        idItem = new IdPropertyItem(externalEditorsCount);
        idItem.createControls(gridComposite, this);

    }

    @Override
    void doRefresh(List<IMFElement> models, IInputPortDefinition portDefinition,
                           IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
        // isEditableProject is not used, so the id row's editability is not changed here.
        idItem.refresh(models, portDefinition, commonParent, null);

    }


    protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
        // The check short-circuits: if the superclass says the section is not editable,
        // belongToViewerModel is never called.
        if( !super.doEvaluateEditablePropertySection(model, project) ) {
            return false;
        }
        return belongToViewerModel();
    }
    
}
