/*
 * Property sheet section for a job element that lays out an id field, a name text field and a
 * running-profiles editor in one grid, then reloads them from the current selection.
 * createControls must run before refresh, because refresh uses the item fields that createControls
 * assigns. Editability is granted only when the base section allows it and the selection belongs
 * to the viewer model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.RunningProfilesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class JobPropertySection extends AbstractWebMLPropertySection {
    private IdPropertyItem idItem;

    private TextFieldPropertyItem nameItem;

	private RunningProfilesPropertyItem runningProfilesItem;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
        // The same count of 1 is passed to all three items, so they all share one grid built from
        // the same composite.
        int externalEditorsCount = 1;
        idItem = new IdPropertyItem(externalEditorsCount);
        idItem.createControls(gridComposite, this);
        nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
        nameItem.createControls(gridComposite, this);
		runningProfilesItem = new RunningProfilesPropertyItem(externalEditorsCount);
		runningProfilesItem.createControls(gridComposite, this);
    }

    protected void refresh(List<IMFElement> models,
							  IMFElement model,
							  IMFElement commonParent,
							  boolean isEditableProject,
							  IMFRootElement rootElement, IProject[] referencedProjects) {
        idItem.refresh(models, model, commonParent, null);
        nameItem.refresh(models, model, commonParent, null);
        // Only the name field is switched to read-only for a non-editable project; the id and
        // running-profiles items are refreshed without a read-only call here.
        nameItem.setReadOnly(!isEditableProject);
        runningProfilesItem.refresh(models, model, commonParent, null);
    }

    protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
    	// The base rule is checked first and can veto on its own; if it passes, the result depends
    	// only on belongToViewerModel().
    	if (!super.doEvaluateEditablePropertySection(model, project)) {
            return false;
        }
    	return belongToViewerModel();
    }

}
