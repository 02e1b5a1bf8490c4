/*
 * A mobile property section for packages with id, Java package name and name fields. Id and name
 * are refreshed from the model, while the Java package field is filled from
 * DomainModelHelper.getPackageName with "data" as the fallback. Commands are built only for one
 * non-null model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DomainModelHelper;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class PackageMobilePropertySection extends AbstractMobilePropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem javaPackageItem;
	private TextFieldPropertyItem nameItem;
	
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

		final int externalEditorsCount = 0;

		// Fields are created in display order: id, Java package name, name.
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		
		javaPackageItem = new TextFieldPropertyItem("javaPackageName", "Java Package Name", true, externalEditorsCount);
		javaPackageItem.createControls(gridComposite, this);
		
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
	
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		
		// Only id and name are refreshed from the model's attributes; the Java package text is
		// computed below.
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		
		// The Java package name is recomputed with "data" as the default.
		javaPackageItem.setText(DomainModelHelper.getPackageName(model, "data"));

		// Only the two text fields are locked here; the id item is left as its own refresh set it.
		if (!isEditableProject) {
			javaPackageItem.setReadOnly(true);
			nameItem.setReadOnly(true);
		}
	}
	
	@Override
	public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
		// Multiple selections and a null model give no command, through the three-argument
		// superclass method.
		if(model != null && isSingleModel) {
			return super.getCommand(propertyId, model, value);
		}
		return null;
	}

}
