/*
 * Shows a generalization as its two ends, the source class and target class names, each in a text
 * item in one grid. refresh fills both items from the selected element and makes them read-only
 * when the project is not editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class GeneralizationPropertySection extends AbstractWebMLPropertySection {

	private TextFieldPropertyItem source;
	private TextFieldPropertyItem target;

	/**
	 * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#createControls(org.eclipse.swt.widgets.Composite,
	 *      com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Zero external editors for both items.
		int externalEditorsCount = 0;
		source = new TextFieldPropertyItem("source", "Source Class", true, externalEditorsCount);
		source.createControls(gridComposite, this);
		target = new TextFieldPropertyItem("target", "Target Class", true, externalEditorsCount);
		target.createControls(gridComposite, this);
	}

	/**
	 * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#refresh(java.util.List,
	 *      com.cyderex.commons.mf.IMFElement,
	 *      com.cyderex.commons.mf.IMFElement, boolean, com.cyderex.commons.mf.IMFRootElement,
	 *      org.eclipse.core.resources.IProject[])
	 */
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The source name comes from the parent element's name attribute, not from the
		// generalization.
		source.setText(model.valueOf("../@name"));
		// XPath id() resolves the superClass attribute as an element id, so the field shows the
		// referenced class's name rather than the raw id value.
		target.setText(model.valueOf("id(@superClass)/@name"));
		// Only ever sets read-only; this method never clears it for an editable project.
		if (!isEditableProject) {
			source.setReadOnly(true);
			target.setReadOnly(true);
		}
	}

}
