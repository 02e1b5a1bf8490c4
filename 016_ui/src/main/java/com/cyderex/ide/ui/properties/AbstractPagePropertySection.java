/*
 * Property section for a page element showing its id and its name text field. createControls
 * builds both items on one grid composite, and each refresh reloads them from the selected models.
 * When the project is not editable, only the name is made read-only.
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

public final class AbstractPagePropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

		// No external editor columns are reserved for either item.
		int externalEditorsCount = 0;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
	}
	
	@Override
	protected void refresh(List<IMFElement> models, IMFElement abstractPage, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, abstractPage, commonParent, null);
		nameItem.refresh(models, abstractPage, commonParent, null);
		// The id item is left as is, and only the name is locked for non-editable projects.
		if(!isEditableProject){
			nameItem.setReadOnly(true);
		}
	}
}
