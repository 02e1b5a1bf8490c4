/*
 * Edits the deployment settings of a domain model: the Java package name, two class-generation
 * flags, and under a "Volatile Database" separator the key policy and two connection counts.
 * refresh reloads every item and puts a default package name in the field when the project is
 * editable and none is stored. It also locks all items in read-only projects.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.SeparatorPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class DomainModelDeploymentPropertySection extends
		AbstractWebMLPropertySection {

	private TextFieldPropertyItem packageNameItem;
	private NewBooleanPropertyItem usePureHibernateEntitiesItem;
	private NewBooleanPropertyItem useQualifiedEntitiesItem;
	private ComboPropertyItem volatileKeyPolicyItem;
	private TextFieldPropertyItem volatileConnectionsItem;
	private TextFieldPropertyItem volatileSessionConnectionsItem;

	@Override
	public void createControls(final Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		// Passed unchanged to every item in this section.
		int externalEditorsCount = 0;

		packageNameItem = new TextFieldPropertyItem("packageName",
				"Java Package Name", false, externalEditorsCount);
		packageNameItem.createControls(gridComposite, this);


		usePureHibernateEntitiesItem = new NewBooleanPropertyItem(
				"usePureHibernateEntities", "Use Pure Hibernate Classes",
				externalEditorsCount);
		usePureHibernateEntitiesItem.createControls(gridComposite, this);

		useQualifiedEntitiesItem = new NewBooleanPropertyItem(
				"useQualifiedEntities", "Use Qualified Classes",
				externalEditorsCount);
		useQualifiedEntitiesItem.createControls(gridComposite, this);

		// The separator has no field of its own; it only labels the group of items created after
		// it.
		SeparatorPropertyItem item = new SeparatorPropertyItem("Volatile Database");
		item.createControls(gridComposite, this);
		
		volatileKeyPolicyItem = new ComboPropertyItem(
				"volatileKeyPolicy", "Java Beans Key Policy", externalEditorsCount,
				true);
		volatileKeyPolicyItem.createControls(gridComposite, this);
		// Values and labels match by position: the first label stands for the empty value and the
		// second for "onDuplicateError".
		String[] values = new String[] { "", "onDuplicateError" };
		String[] label = new String[] { "On Duplicate Generate Random", "On Duplicate Error" };
		volatileKeyPolicyItem.setItems(values,  label, "", "", "");
		// Registers error icons for the key policy combo with a message built from its label text,
		// which reads "Invalid Java Beans Key Policy".
		registerDefaultErrorIcons(
				volatileKeyPolicyItem, 
				new StringBuilder()
					.append("Invalid ")
					.append(volatileKeyPolicyItem.getLabelText())
					.toString(),"");
		
        
		volatileConnectionsItem = new TextFieldPropertyItem(
				"volatileApplicationConnectionCount", "Application Database Connections",
				false, externalEditorsCount);
		volatileConnectionsItem.createControls(gridComposite, this);
		
		volatileSessionConnectionsItem = new TextFieldPropertyItem(
				"volatileSessionConnectionCount", "Session Database Connections",
				false, externalEditorsCount);
		volatileSessionConnectionsItem.createControls(gridComposite, this);
		
	}

	/**
	 * Must run after createControls, which assigns all the items. The model is read directly for
	 * the package name check.
	 */
	@Override
	protected void refresh(final List<IMFElement> models,
			final IMFElement model, final IMFElement commonParent,
			final boolean isEditableProject,
			final IMFRootElement rootElement, final IProject[] referencedProjects) {
		
		packageNameItem.refresh(models, model, commonParent, null);
		volatileKeyPolicyItem.refresh(models, model, commonParent, null);
		usePureHibernateEntitiesItem.refresh(models, model, commonParent, null);
		useQualifiedEntitiesItem.refresh(models, model, commonParent, null);

		// The default package text goes into the field only when the project is editable and the
		// stored packageName is blank. An existing name is never overwritten, and read-only
		// projects show the stored value.
		if (isEditableProject) {
			if (StringUtils.isBlank(model.valueOf("@packageName"))) {
				packageNameItem
						.setText("com.cyderex.webapp");
			}
		}
		
		volatileConnectionsItem.refresh(models, model, commonParent, null);
		volatileSessionConnectionsItem.refresh(models, model, commonParent, null);
		
		// The package name is made read-only, while the other five items are made non-editable.
		if (!isEditableProject) {
			packageNameItem.setReadOnly(true);
			volatileKeyPolicyItem.setEditable(false);			
			usePureHibernateEntitiesItem.setEditable(false);
			useQualifiedEntitiesItem.setEditable(false);			
			volatileConnectionsItem.setEditable(false);
			volatileSessionConnectionsItem.setEditable(false);
		}
		
	}

}
