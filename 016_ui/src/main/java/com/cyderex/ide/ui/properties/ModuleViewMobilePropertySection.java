/*
 * Shows the id and name of a mobile view in a single grid composite. createControls must run
 * before refresh, which reloads both items from the selection and makes the name read-only when
 * the project cannot be edited.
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
 * Property section for view mobile.
 */
public class ModuleViewMobilePropertySection extends
		AbstractWebMLPropertySection {

	/**
	 * The Id item.
	 */
	private IdPropertyItem idItem;
	/**
	 * The Name item.
	 */
	private TextFieldPropertyItem nameItem;

	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		
		// Passes 0 to both items, where the web sections in this package pass 1.
		final int externalEditorsCount = 0;
		
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		
		nameItem = new TextFieldPropertyItem("name", 
				"Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		
	}
	
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject, 
			IMFRootElement rootElement, IProject[] referencedProjects) 
	{
		// Each item receives the selection list, current model and common parent, with null as the
		// last argument.
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		
		// Only the name is locked; the id row gets no editability call.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
		}
	}
	
}
