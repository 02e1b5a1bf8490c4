/*
 * Lays out the editable properties of a web package in one grid: id, name, an inheriting localized
 * flag and running profiles. createControls builds and stores the four items, and refresh reads
 * them back, so createControls must run first or the fields are still null. Each refresh hands the
 * same selection to all items. Then, for a project that cannot be edited, it locks every row
 * except id.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.BooleanInheritingPropertyItem;
import com.cyderex.ide.ui.properties.items.RunningProfilesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Property section for all web packages.
 */
public final class ModulePackageWebPropertySection extends
		AbstractWebMLPropertySection {

	/**
	 * The Id item.
	 */
	private IdPropertyItem idItem;
	/**
	 * The Name item.
	 */
	private TextFieldPropertyItem nameItem;

	/**
	 * The localized item.
	 */
	private NewBooleanPropertyItem localizedItem; 

	/**
	 * The running profiles item.
	 */
	private RunningProfilesPropertyItem runningProfilesItem; 

	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		
		// The same value, 1, goes to every item constructor, so all four rows are built with one
		// shared count.
		final int externalEditorsCount = 1;
		
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		
		nameItem = new TextFieldPropertyItem("name", 
				"Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		
		// The field is declared as NewBooleanPropertyItem but holds the inheriting subclass, so
		// later refresh and setEditable calls run through that subclass.
		localizedItem = new BooleanInheritingPropertyItem("localized", "Localized", externalEditorsCount);
		localizedItem.createControls(gridComposite, this);
		
		runningProfilesItem = new RunningProfilesPropertyItem(externalEditorsCount);
		runningProfilesItem.createControls(gridComposite, this);
	}
	
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject, 
			IMFRootElement rootElement, IProject[] referencedProjects) 
	{
		// The selection list, current model and common parent go to each item, with null as the
		// last argument.
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		localizedItem.refresh(models, model, commonParent, null);
		runningProfilesItem.refresh(models, model, commonParent, null);
		
		// Name uses setReadOnly, while the flag and profiles use setEditable(false); the id row
		// gets neither call.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			localizedItem.setEditable(false);
			runningProfilesItem.setEditable(false);
		}
	}
	
}
