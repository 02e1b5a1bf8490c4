/*
 * Property section for toolbar elements with id, name and overrides editors. createControls builds
 * the three items in the section's main grid, and refresh casts the model to IToolbar and loads
 * each item. For non-editable projects, refresh makes the name and overrides items read-only.
 * getCommand rejects a null model and otherwise defers to the superclass's three-argument variant.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.ui.properties.items.WebMLIdRefPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

/** Implements the Toolbar property page.
 */
public final class ToolbarPropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private WebMLIdRefPropertyItem overridesItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		// Passed unchanged to every item constructor.
		int externalEditorsCount = 3;

		// id
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		// name
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		// overrides
		overridesItem = new OverridesToolbarPropertyItem(externalEditorsCount);
		overridesItem.createControls(gridComposite, this);

	}

	protected void refresh(List<IMFElement> models,
			IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootModel, IProject[] referencedProjects) {

		// A model that is not an IToolbar raises ClassCastException here.
		IToolbar toolbar = (IToolbar) model;

		// id
		idItem.refresh(models, toolbar, commonParent, null);

		// name
		nameItem.setText(toolbar.valueOf("@name"));

		// overrides
		overridesItem.refresh(models, model, commonParent, null);

		// The id item is not made read-only here, only name and overrides.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			overridesItem.setEditable(false);
		}

	}

	@Override
	public Command getCommand(String attributeName, IMFElement model, Object value,
			boolean isSingleModel) {
		// isSingleModel is not used; only a null model short-circuits.
		if (model == null) {
			return null;
		}
		
		// general case
		return super.getCommand(attributeName, model, value);
	}

}
