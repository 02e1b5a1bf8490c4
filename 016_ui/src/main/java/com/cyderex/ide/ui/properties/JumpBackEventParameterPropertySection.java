/*
 * Property sheet section for a jump-back event parameter, showing its id and its name in a single
 * grid. The name becomes read-only when the project is not editable. Editing also requires that
 * the base check passes and that the element belongs to the viewer model.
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

public final class JumpBackEventParameterPropertySection extends AbstractWebMLPropertySection {
    private IdPropertyItem idItem;

    private TextFieldPropertyItem nameItem;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
        // Both items are built with a count of 0, unlike sections that pass 1.
        int externalEditorsCount = 0;
        idItem = new IdPropertyItem(externalEditorsCount);
        idItem.createControls(gridComposite, this);
        nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
        nameItem.createControls(gridComposite, this);
    }

    protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
                               boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
        // The three-argument refresh passes null as the last item argument, as the other sections
        // here do.
        idItem.refresh(models, model, commonParent, null);
        nameItem.refresh(models, model, commonParent, null);
        nameItem.setReadOnly(!isEditableProject);
    }

    protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
        // Short-circuits on the base veto before consulting belongToViewerModel().
        if (!super.doEvaluateEditablePropertySection(model, project)) {
            return false;
        }
        return belongToViewerModel();
    }
}
