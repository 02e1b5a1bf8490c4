/*
 * Section for an input port definition that shows an id row and a name row. createControls adds
 * both to a new main grid composite after the superclass controls. doRefresh updates both from the
 * selection and locks the name row when the project is not editable. Editability requires both the
 * superclass check and belongToViewerModel.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IInputPortDefinition;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class InputPortModuleDefinitionPropertySection extends AbstractPortDefinitionPropertySection<IInputPortDefinition> {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;

	@Override
    public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);
        final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

        final int externalEditorsCount = 0;
        idItem = new IdPropertyItem(externalEditorsCount);
        idItem.createControls(gridComposite, this);

        // The row edits the "name" attribute and shows the label "Name".
        nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
        nameItem.createControls(gridComposite, this);
    }

    @Override
    void doRefresh(List<IMFElement> models, IInputPortDefinition portDefinition,
                           IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
        idItem.refresh(models, portDefinition, commonParent, null);
        nameItem.refresh(models, portDefinition, commonParent, null);

        // Unlike the other sections, this uses setReadOnly. It is set in both directions from
        // isEditableProject, while the id row is left as refreshed.
        nameItem.setReadOnly(!isEditableProject);
    }
    
    protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
        // If the superclass rejects the section, belongToViewerModel is not consulted.
        if( !super.doEvaluateEditablePropertySection(model, project) ) {
            return false;
        }
        return belongToViewerModel();
    }
}
