/*
 * Property sheet section for a name/value element. createControls builds the id, name and value
 * items on one grid. refresh loads the selection into them and makes name and value read-only when
 * the project is not editable.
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

public class PropertyPropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem nameItem;

	private TextFieldPropertyItem valueItem;

	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 0;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		valueItem = new TextFieldPropertyItem("value", "Value", false, externalEditorsCount);
		valueItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		valueItem.refresh(models, model, commonParent, null);
		// The id item is left as created, and only name and value follow project editability.
		nameItem.setReadOnly(!isEditableProject);
		valueItem.setReadOnly(!isEditableProject);
	}

	/**
	 * Editable only when the superclass allows it and belongToViewerModel() also returns true. A
	 * false from the superclass skips the second check.
	 */
	protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
		if (!super.doEvaluateEditablePropertySection(model, project)) {
			return false;
		}
		return belongToViewerModel();
	}
}
