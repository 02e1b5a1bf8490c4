/*
 * Shows a single "Show Attributes" toggle for domain classes, backed by the gr:hideAttributes
 * attribute. createControls creates the item, and refresh reloads it from the model, so refresh
 * depends on createControls having run first.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Property section for the appearance of domain classes.
 */
public final class DomainClassAppearancePropertySection extends
		AbstractWebMLPropertySection implements IBulkSection {
	
	/**
	 * Null until createControls runs; refresh uses it without a null check.
	 */
	private NewBooleanPropertyItem showAttributesItem;

	public DomainClassAppearancePropertySection() {
	}

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		// the stored attribute is "hideAttributes", shown inverted
		showAttributesItem = new NewBooleanPropertyItem("gr:hideAttributes",
				"Show Attributes", 0) {
			// With the inversion described above, a stored hideAttributes of "true" shows as
			// unchecked and "false" as checked.
			@Override
			protected boolean isNegative() {
				return true;
			}
		};
		showAttributesItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		showAttributesItem.refresh(models, model, commonParent, null);
		// The toggle is reloaded first and then locked when the project is not editable.
		if (!isEditableProject) {
			showAttributesItem.setEditable(false);
		}
	}
}
