/*
 * Property section with three rows for the selected element: its id, an editable name text field
 * and a default element reference labelled Default Page. createControls builds the rows and must
 * run before refresh, which dereferences the fields it sets; refresh reloads each row from the
 * selection and, for projects that are not editable, locks the name and default element rows.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.DefaultElementReferencePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class AlternativePropertySectionOld extends
		AbstractWebMLPropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private DefaultElementReferencePropertyItem defaultElementItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		// The same count of one is passed to every row item.
		int externalEditorsCount = 1;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		defaultElementItem = new DefaultElementReferencePropertyItem(
				"Default Page", externalEditorsCount);
		defaultElementItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		defaultElementItem.refresh(models, model, commonParent, null);

		// Only name and default element are locked here; the id row is never made read-only or
		// non-editable by this section.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			defaultElementItem.setEditable(false);
		}
	}
}
