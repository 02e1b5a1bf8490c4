/*
 * Edits the id, name and localized flag of the selected element. createControls creates the three
 * items in one grid composite and must run before refresh. refresh reloads each item from the
 * selection and, for non-editable projects, makes name read-only and the localized item
 * non-editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class MasterContainerPropertySection extends AbstractWebMLPropertySection {

	/**
	 * Assigned in createControls; refresh dereferences these fields without a null check.
	 */
	private IdPropertyItem idItem;

	private TextFieldPropertyItem nameItem;

	private NewBooleanPropertyItem localizedItem;
	
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite mainComposite = getWidgetHelper().createMainGridComposite(parent);

		int externalEditorsCount = 0;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(mainComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(mainComposite, this);

		localizedItem = new NewBooleanPropertyItem("localized", "Localized", externalEditorsCount);
		localizedItem.createControls(mainComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement masterContainer, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {

		// Values are reloaded before the lock below, so a non-editable project still shows the
		// current id, name and localized state.
		idItem.refresh(models, masterContainer, commonParent, null);
		nameItem.refresh(models, masterContainer, commonParent, null);
		localizedItem.refresh(models, masterContainer, commonParent, null);
		// The id item is left unchanged in either case.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			localizedItem.setEditable(false);
		}
	}
}
