/*
 * Lays out id and name rows for module and action definitions, then lets a subclass add and
 * refresh its own rows in the same grid. The editor count is fixed at construction and passed to
 * every row. refresh is final: it updates id and name, makes the name read-only in a project that
 * cannot be edited, and then calls refreshInnerControls with all of its arguments unchanged.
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
 * Common section for module definition/action definition types.
 */
abstract class AbstractGenericModuleDefinitionPropertySection extends
	AbstractWebMLPropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem nameItem;

	private final int externalEditorsCount;

	/**
	 * Package-private, and unlike the event and port section it does not check the count's range.
	 */
	AbstractGenericModuleDefinitionPropertySection(
		int externalEditorsCount) {
		this.externalEditorsCount = externalEditorsCount;
	}

	@Override
	public final void createControls(Composite parent,
		TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
			parent);

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		// The name row is a generic text field bound to the property key "name" with the label
		// "Name".
		nameItem = new TextFieldPropertyItem("name", "Name", false,
			externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		createInnerControls(gridComposite, externalEditorsCount);
	}

	protected abstract void createInnerControls(Composite parent,
		int externalEditorsCount);

	protected final void refresh(List<IMFElement> models, IMFElement model,
		IMFElement commonParent, boolean isEditableProject,
		IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		// Only switches to read-only; in an editable project the name row keeps whatever state its
		// own refresh gave it.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
		}
		// Inner rows are refreshed after the name row's read-only state has been applied.
		refreshInnerControls(models, model, commonParent, isEditableProject,
			rootElement, referencedProjects);
	}

	protected abstract void refreshInnerControls(List<IMFElement> models,
		IMFElement model, IMFElement commonParent, boolean isEditableProject,
		IMFRootElement rootElement, IProject[] referencedProjects);
}
