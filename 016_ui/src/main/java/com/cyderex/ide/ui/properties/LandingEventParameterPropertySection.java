/*
 * Property sheet section for a landing event parameter, showing its id, name and value as three
 * fields in one grid, all built with a count of 0. refresh reloads the three fields from the
 * selection and makes name and value read-only when the project is not editable. Editing is
 * allowed only when the base check passes and the element belongs to the viewer model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class LandingEventParameterPropertySection extends AbstractWebMLPropertySection
		{
    private IdPropertyItem idItem;

    private TextFieldPropertyItem nameItem;

    private TextFieldPropertyItem valueItem;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
        // Zero is passed to every item, matching the jump-back parameter section.
        int externalEditorsCount = 0;
        idItem = new IdPropertyItem(externalEditorsCount);
        idItem.createControls(gridComposite, this);
        nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
        nameItem.createControls(gridComposite, this);
        valueItem = new TextFieldPropertyItem("value", "Value", false, externalEditorsCount);
        valueItem.createControls(gridComposite, this);
    }

    protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
                               boolean isEditableProject, IMFRootElement rootElement,IProject[] referencedProjects ) {
        // The id is only refreshed, never made read-only here; only name and value follow the
        // project's editability.
        idItem.refresh(models, model, commonParent, null);
        nameItem.refresh(models, model, commonParent, null);
        valueItem.refresh(models, model, commonParent, null);
        nameItem.setReadOnly(!isEditableProject);
        valueItem.setReadOnly(!isEditableProject);
        
    }
    
    protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
    	// The base veto is checked first; if it passes, the result comes from
    	// belongToViewerModel().
    	if (!super.doEvaluateEditablePropertySection(model, project)) {
            return false;
        }
    	return belongToViewerModel();
    }
}
