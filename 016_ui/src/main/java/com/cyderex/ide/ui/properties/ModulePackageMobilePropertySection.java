/*
 * Edits the id and name of the selected element. createControls builds both items in one grid
 * composite before any refresh. refresh reloads them from the selection and, for a non-editable
 * project, makes only the name read-only.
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

public final class ModulePackageMobilePropertySection extends AbstractWebMLPropertySection {

	/**
	 * Both items are assigned in createControls, so refresh must not run before it.
	 */
	private IdPropertyItem idItem;

	private TextFieldPropertyItem nameItem;

	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite mainComposite = getWidgetHelper().createMainGridComposite(parent);

		// Both items get zero external editors.
		int externalEditorsCount = 0;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(mainComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(mainComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {

		idItem.refresh(models, model, commonParent, null);
		
		nameItem.refresh(models, model, commonParent, null);
		
		// The id item is not switched here, so a non-editable project locks only the name.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
		}
	}
}
