/*
 * Builds the property section for a running profile with an id item and a name text field in one
 * grid. createControls creates the items and keeps them in fields, and refresh reloads them from
 * the selected models and locks the name for non-editable projects.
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

public class RunningProfilePropertySection extends AbstractWebMLPropertySection{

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
		
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);

		// Unlike the role sections, this only ever switches the name to read-only and never calls
		// setReadOnly(false), so an editable project leaves the item's current read-only state as
		// it is.
		if(!isEditableProject) {
			nameItem.setReadOnly(true);
		}
		
	}

}
