/*
 * Workbench wizard that adds field sub-units to a selected view component and binds that component
 * to one domain class. init reads the selection and fills a shared context map with the unit, the
 * wizard itself, the class already bound to the unit (if there is one) and a multiple-card flag.
 * addPages then skips the class selection page when a class is already known. The pages pass their
 * choices to each other only through that map. performFinish reads the chosen class and the list
 * of field items from it and builds one composite command that rebinds the class, creates one
 * sub-unit per item and extends the field order.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.ui.commands.units.CompositeMFCommand;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

public final class FieldWizard extends Wizard implements IWorkbenchWizard {
	
	/**
	 * The selected unit, set in init and used by every later step, so init must run before
	 * addPages and performFinish.
	 */
	private IViewComponent viewComponent;
	private ComponentsProjectType componentsProjectType;
	/**
	 * Name of the unit attribute that stores the bound domain class id, taken from the unit type's
	 * single domain-class property.
	 */
	private String dClassAttributeName;
	private FieldWizardEntityPage entityPage;
	private FieldWizardFieldsPage fieldsPage;
	/**
	 * Shared state handed to both pages, keyed by unit, class, wizard, enableMultipleCardFields,
	 * fieldItems and preloadFields; this class only reads fieldItems and preloadFields.
	 */
	private Map<String,Object> wizardContext = Maps.newHashMap();

	@Override
	public void addPages() {
		// A class found on the unit in init makes the class selection page unnecessary, so only
		// the fields page is added.
		if(wizardContext.get("class") == null) {
			entityPage = new FieldWizardEntityPage(wizardContext);
			addPage(entityPage);
		}
		fieldsPage = new FieldWizardFieldsPage(wizardContext);
		addPage(fieldsPage);
	}
	
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("Field Wizard");
		setNeedsProgressMonitor(false);
		// Only the first selected element is used; it must be a view component or the cast fails,
		// and a null element is rejected.
		viewComponent = (IViewComponent)selection.getFirstElement();
		Preconditions.checkNotNull(viewComponent);
		wizardContext.put("unit", viewComponent);
		componentsProjectType = ComponentsProjectType.getSupportedType(MFPlugin.getDefault().getFile(viewComponent.getRootElement()).getProject());
		Preconditions.checkNotNull(componentsProjectType);
		ITopPluginType unitType = UnitHelper.getTopPluginType(viewComponent, componentsProjectType);
		List<? extends IPluginProperty> props = 
			unitType.getProperties(IComponentProperty.Type.DOMAIN_CLASS);
		// The unit type must declare exactly one domain-class property; its attributeName tells
		// which unit attribute holds the class id.
		Preconditions.checkState(props.size() == 1);
		dClassAttributeName = props.iterator().next().get("attributeName");
		// The attribute value is an element id: if attributeName were entity, the value of @entity
		// would be resolved to the domain class. When nothing is found, class stays unset and the
		// user must pick one on the class page.
		IDomainClass entity = (IDomainClass)viewComponent.getElementById(viewComponent.valueOf('@' + dClassAttributeName));
		if(entity  != null) {
			wizardContext.put("class", entity);
		}
		wizardContext.put("wizard",this);
		String qualifiedName = viewComponent.getQualifiedName();
		boolean enableMultipleCardFields = false;
		// Multiple card fields are enabled only for a unit whose qualified name is exactly Form.
		if(qualifiedName.equals("Form")) {
			enableMultipleCardFields = true;
		}
		wizardContext.put("enableMultipleCardFields", enableMultipleCardFields);
	}

	@Override
	public boolean performFinish() {
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		List<FieldItem> fieldItems = (List<FieldItem>)wizardContext.get("fieldItems");
		// With no items, finishing closes the wizard without changing the model.
		if(fieldItems.isEmpty()) {
			return true;
		}
		IDomainClass entity = (IDomainClass)wizardContext.get("class");
		CompositeMFCommand cmd = new CompositeMFCommand(viewComponent.getRootElement());
		// Rebinding the unit to the chosen or kept class is the first step of the command, so
		// class must be set in the context by this point.
		cmd.setAttributeValue(viewComponent, dClassAttributeName, entity.valueOf("@id"));
		List<String> newIds = new ArrayList<String>();
		for(FieldItem fieldItem: fieldItems) {
			newIds.add(createField(fieldItem, cmd, debugInfo));
		}
		// The existing order is extended, not replaced: "f1 f2" with new ids f3 and f4 becomes "f1
		// f2 f3 f4". A blank order is left as it is.
		String fieldOrder = viewComponent.valueOf("@fieldOrder");
		if(!StringUtils.isBlank(fieldOrder)) {
			fieldOrder += " " + StringUtils.join(newIds," ");
			cmd.setAttributeValue(viewComponent, "fieldOrder", fieldOrder);
		}
		// When the unit has no edit domain, nothing is executed, yet the wizard still reports
		// success.
		MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(viewComponent);
		if(editDomain != null) {
			editDomain.getCommandStack().execute(cmd);
		}
		return true;
	}
	
	private String createField(FieldItem fieldItem, CompositeMFCommand cmd,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// Dispatches on the item's tag and returns the new sub-unit's id; an unrecognised tag
		// creates nothing and yields null.
		if(FieldItem.FIELD.equals(fieldItem.tag)) {
			IAttribute attribute = (IAttribute)fieldItem.element;
			// This value is unboxed below, so preloadFields must be in the context whenever a
			// plain field is created.
			Boolean preloadFields = 
				(Boolean)wizardContext.get("preloadFields");
			IMFRootElement rootElement = viewComponent.getRootElement();
			IMFElement field = cmd.addSubUnit(getSubUnitType(FieldItem.FIELD), viewComponent, debugInfo);
			new SetAttributeMFOperation(field, "name", getName(attribute), rootElement).execute();
			new SetAttributeMFOperation(field, "type", attribute.valueOf("@type"), rootElement).execute();
			String subType = attribute.valueOf("@subType");
			// subType and contentType are copied only when the attribute has a non-blank value.
			if(!StringUtils.isBlank(subType)) {
				new SetAttributeMFOperation(field, "subType", subType, rootElement).execute();
			}
			String contentType = attribute.valueOf("@contentType");
			if(!StringUtils.isBlank(contentType)) {
				new SetAttributeMFOperation(field, "contentType", contentType, rootElement).execute();
			}
			// Stored as the text true or false.
			new SetAttributeMFOperation(field, "modifiable", Boolean.toString(fieldItem.isModifiable()), rootElement).execute();
			if(preloadFields) {
				new SetAttributeMFOperation(field, "preloaded", "true", rootElement).execute();
			}
			new SetAttributeMFOperation(field, "attribute", attribute.valueOf("@id"), rootElement).execute();
			return field.valueOf("@id");
		}
		if(FieldItem.SELECTION_FIELD.equals(fieldItem.tag)) {
			IMFRootElement rootElement = viewComponent.getRootElement();
			IMFElement field = cmd.addSubUnit(getSubUnitType(FieldItem.SELECTION_FIELD), viewComponent, debugInfo);
			new SetAttributeMFOperation(field, "name", getName(fieldItem.element), rootElement).execute();
			// Selection fields are always string typed, whatever the type of the referenced
			// element.
			new SetAttributeMFOperation(field, "type", DomainModelHelper.AttributeType.STRING.getName(), rootElement).execute();
			// An attribute is linked through the attribute reference; any other element is treated
			// as a role.
			if(fieldItem.element instanceof IAttribute) {
				new SetAttributeMFOperation(field, "attribute", fieldItem.element.valueOf("@id"), rootElement).execute();
			} else {
				new SetAttributeMFOperation(field, "role", fieldItem.element.valueOf("@id"), rootElement).execute();
			}
			return field.valueOf("@id");
			
		}
		if(FieldItem.MULTI_SELECTION_FIELD.equals(fieldItem.tag)) {
			IAssociationRole role = (IAssociationRole)fieldItem.element;
			IMFRootElement rootElement = viewComponent.getRootElement();
			IMFElement field = cmd.addSubUnit(getSubUnitType(FieldItem.MULTI_SELECTION_FIELD), viewComponent, debugInfo);
			new SetAttributeMFOperation(field, "name", getName(role), rootElement).execute();
			new SetAttributeMFOperation(field, "type", DomainModelHelper.AttributeType.STRING.getName(), rootElement).execute();
			new SetAttributeMFOperation(field, "role", role.valueOf("@id"), rootElement).execute();
			return field.valueOf("@id");
		}
		return null;
	}

	/**
	 * Looks up the unit type again on each call, then returns its sub-plugin type with the given
	 * tag name.
	 */
	private ISubPluginType getSubUnitType(String name) {
		return UnitHelper.getTopPluginType(viewComponent, componentsProjectType).getSubPluginType(name);
	}

	private String getName(IMFElement element) {
		return element.valueOf("@name");
	}
	
	/**
	 * One field to create: a tag naming the sub-unit kind plus the model element it refers to,
	 * either an attribute or an association role.
	 */
	public static class FieldItem {
		public static final String FIELD                 = "Field";
		public static final String SELECTION_FIELD       = "SelectionField";
		public static final String MULTI_SELECTION_FIELD = "MultiSelectionField";
		public final String tag;
		public final IMFElement element;
		/**
		 * Defaults to true and is written to the field's modifiable attribute.
		 */
		private boolean modifiable = true;
		
		/**
		 * Checks that the tag is a sub-plugin type of the unit's type and otherwise throws a
		 * RuntimeException naming the unit, so an item can only exist for a tag the unit type
		 * offered when the item was built.
		 */
		public FieldItem(String tag, IMFElement element, IViewComponent viewComponent, ComponentsProjectType componentsProjectType) {
			this.tag = tag;
			this.element = element;
			Preconditions.checkNotNull(viewComponent);
			ISubPluginType pt = UnitHelper
					.getTopPluginType(viewComponent, componentsProjectType).getSubPluginType(tag);
			if(pt == null) {
				throw new RuntimeException("The field type '" + tag + "' is not available for " + 
						viewComponent.getQualifiedName() + " '" + WebMLElementLabelProvider.INSTANCE.getText(viewComponent) + "'");
			}
		}

		public void setModifiable(boolean modifiable) {
			this.modifiable = modifiable;
		}

		public boolean isModifiable() {
			return modifiable;
		}
	}
}
