/*
 * Builds the property section for a role element of the mobile model: createControls adds an id
 * item and a name text field to one grid, and refresh reloads both from the selected models.
 * refresh uses the items that createControls stores in the fields, so it depends on createControls
 * having run first.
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

/**
 * Property section for role element of the mobile model diagram
 */
public class RoleMobilePropertySection extends AbstractWebMLPropertySection{

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	
	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {

		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 0;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount); //$NON-NLS-1$ //$NON-NLS-2$
		nameItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// Only the name item follows project editability, and since it receives !isEditableProject
		// on every refresh it is made read-only or editable again each time.
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		nameItem.setReadOnly(!isEditableProject);
	}

}
