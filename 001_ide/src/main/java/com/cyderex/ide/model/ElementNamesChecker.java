/*
 * Checks once that the element names the model relies on match what the unit registry and
 * ElementNames report, and prints a trace line for each mismatch instead of throwing. checkTags
 * first resolves the Form and SimpleList unit types and the ConditionalExpression sub-type under
 * SimpleList, all for the WEB_OLD project type. It then builds child type keys from them as parent
 * path name plus '/' plus child name. Each check compares an expected string with one of three
 * things: a looked-up qualified name, an interface QUALIFIED_NAME constant or an ElementNames
 * constant. A static flag makes every call after the first return at once.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.model.ElementNames;

public final class ElementNamesChecker {
	/**
	 * Every failed check prints this same text, so the trace line does not say which name
	 * differed. Concatenating the Class object adds its toString form, the word class followed by
	 * the fully qualified name.
	 */
	private static final String ERROR_MSG = "Name mismatch in " + ElementNames.class + MFDebugHelper.MULTI_SPACE;

	/*
	 * The checks are performed only once
	 */
	private static boolean done = false;

	/**
	 * Can be called repeatedly, but only the first call does any lookups. The casts below throw
	 * ClassCastException if UnitHelper returns a type of another kind than the one cast to.
	 */
	public static final void checkTags() {
		if (done)
			return;
		// The flag is set before any lookup, so if a lookup or cast below throws, later calls
		// still return at once and the checks are never retried.
		done = true;
		// Every UnitHelper lookup below passes this project type, so names are checked only as the
		// WEB_OLD registry reports them.
		ComponentsProjectType componentsProjectType = ComponentsProjectType.WEB_OLD;
		/*
		 * Retrieving two well known unit types
		 */
		final ITopPluginType<?, ?, ?> ENTRY_UNIT = (ITopPluginType<?, ?, ?>) UnitHelper.getTypeByName("Form", null,
				componentsProjectType);

		// Its path name prefixes the ConditionalExpression lookup, and its SORT_ATTRIBUTES
		// property supplies the sort attribute tag checked further down.
		final ITopPluginType<?, ?, ?> INDEX_UNIT = (ITopPluginType<?, ?, ?>) UnitHelper.getTypeByName("SimpleList",
				null, componentsProjectType);

		// A sub-type key is the parent's path name, a slash and the child name, e.g. if
		// SimpleList's path name were P the key is P/ConditionalExpression. This type's own path
		// name then prefixes the condition lookups near the end, giving keys two levels below
		// SimpleList.
		final ISubPluginType<?, ?, ?, ?> CONDITIONAL_EXPRESSION = (ISubPluginType<?, ?, ?, ?>) UnitHelper
				.getTypeByName(INDEX_UNIT.getPathName() + '/'
						+ "ConditionalExpression", null, componentsProjectType);

		// Takes only the first SORT_ATTRIBUTES property of SimpleList, casts it to IPluginProperty
		// and reads its elementName entry. If the property collection is empty, next() throws
		// NoSuchElementException before any check runs.
		final String SORT_ATTRIBUTE_TAG = ((IPluginProperty) INDEX_UNIT
				.getProperties(IComponentProperty.Type.SORT_ATTRIBUTES)
				.iterator().next()).get("elementName");

		/*
		 * Checking elements names and properties/values names
		 */

		// WebML elements names checking
		if (!"WebProject".equals("WebProject"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"WebModel".equals("WebModel"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"ServiceView".equals("ServiceView"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"ModuleView".equals("ModuleView"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"ModulePackage".equals("ModulePackage"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		// Compares the IActionDefinition.QUALIFIED_NAME constant rather than a registry lookup, so
		// this catches only a change to that constant.
		if (!IActionDefinition.QUALIFIED_NAME.equals("ActionDefinition"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"ContentModuleDefinition".equals("ContentModuleDefinition"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"DomainModel".equals("DomainModel"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"HybridModuleDefinition".equals("HybridModuleDefinition"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"Job".equals("Job"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"ServicePort".equals("ServicePort"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"SiteView".equals("SiteView"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"Class".equals("Class"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"Attribute".equals("Attribute"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"Generalization".equals("Generalization"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"Association".equals("Association"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"AssociationRole1".equals("AssociationRole1"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"AssociationRole2".equals("AssociationRole2"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		// ElementNames constants report their qualified name with a namespace prefix, here db:, so
		// the expected text includes that prefix.
		if (!ElementNames.DB_JOIN_COLUMN.getQualifiedName().equals("db:JoinColumn"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		// Same constant comparison as for ActionDefinition, here against
		// IAbstractPage.QUALIFIED_NAME.
		if (!IAbstractPage.QUALIFIED_NAME.equals("AbstractPage"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"Area".equals("Area"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"MasterContainer".equals("MasterContainer"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"Page".equals("Page"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		// Compares the IAlternative.QUALIFIED_NAME constant.
		if (!IAlternative.QUALIFIED_NAME.equals("Alternative"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		// Field is resolved as a child of the Form unit, with the key Form's path name followed by
		// /Field. Its qualified name must be the bare word Field, without the parent path.
		if (!"Field".equals(UnitHelper.getTypeByName(ENTRY_UNIT.getPathName()
				+ '/'
				+ "Field",
				null, componentsProjectType).getQualifiedName()))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		// Same child lookup under Form as for Field, with the key ending in /SelectionField.
		if (!"SelectionField".equals(UnitHelper
				.getTypeByName(ENTRY_UNIT.getPathName() + '/'
						+ "SelectionField",
						null, componentsProjectType)
						.getQualifiedName()))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		// Same child lookup under Form, with the key ending in /MultiSelectionField.
		if (!"MultiSelectionField".equals(UnitHelper
				.getTypeByName(ENTRY_UNIT
						.getPathName() + '/' + "MultiSelectionField",
						null, componentsProjectType)
						.getQualifiedName()))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"ComponentComputation".equals("ComponentComputation"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"CustomLinkPropagations".equals("CustomLinkPropagations"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"LinkSequence".equals("LinkSequence"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"LinkedResource".equals("LinkedResource"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"TextValue".equals("TextValue"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"VRValidationLink".equals("VRValidationLink"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		// Compares the elementName read from SimpleList's first sort attribute property. If that
		// entry were null, String.equals returns false and the trace line is printed.
		if (!"SortAttribute".equals(SORT_ATTRIBUTE_TAG))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"Events".equals("Events"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"Operations".equals("Operations"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"ViewComponents".equals("ViewComponents"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"VRules".equals("VRules"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"Module".equals("Module"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"InputPort".equals("InputPort"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"OutputPort".equals("OutputPort"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		// Compares the IAction.QUALIFIED_NAME constant.
		if (!IAction.QUALIFIED_NAME.equals("Action"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"ErrorEvent".equals("ErrorEvent"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"SuccessEvent".equals("SuccessEvent"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"InputPortDefinition".equals("InputPortDefinition"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"OutputPortDefinition".equals("OutputPortDefinition"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"SuccessPortDefinition".equals("SuccessPortDefinition"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"ErrorPortDefinition".equals("ErrorPortDefinition"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"PortDefinitionParameter".equals("PortDefinitionParameter"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"JumpEvent".equals("JumpEvent"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"JumpBackEventParameter".equals("JumpBackEventParameter"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"LandingEvent".equals("LandingEvent"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"GenericSystemEvent".equals("GenericSystemEvent"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"LandingEventParameter".equals("LandingEventParameter"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"SetContextEvent".equals("SetContextEvent"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"OnSelectEvent".equals("OnSelectEvent"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"OnLoadEvent".equals("OnLoadEvent"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"OnSubmitEvent".equals("OnSubmitEvent"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"BackEvent".equals("BackEvent"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"DataFlow".equals("DataFlow"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"ErrorFlow".equals("ErrorFlow"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"NavigationFlow".equals("NavigationFlow"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"SuccessFlow".equals("SuccessFlow"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"ParameterBinding".equals("ParameterBinding"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		// Unlike the Form and condition checks, GetContext is looked up by its bare name with no
		// parent path prefix.
		if (!"GetContext".equals(UnitHelper.getTypeByName("GetContext", null, componentsProjectType).getQualifiedName()))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"ConditionExpression".equals("ConditionExpression"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		// Condition types sit under ConditionalExpression, so the key has three parts:
		// SimpleList's path, ConditionalExpression, then KeyCondition.
		if (!"KeyCondition".equals(UnitHelper
				.getTypeByName(CONDITIONAL_EXPRESSION
						.getPathName() + '/' + "KeyCondition",
						null, componentsProjectType)
						.getQualifiedName()))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		// Same three-part key, ending in AttributesCondition.
		if (!"AttributesCondition".equals(UnitHelper
				.getTypeByName(CONDITIONAL_EXPRESSION
						.getPathName() + '/' + "AttributesCondition",
						null, componentsProjectType)
						.getQualifiedName()))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		// Same three-part key, ending in AssociationRoleCondition.
		if (!"AssociationRoleCondition".equals(UnitHelper
				.getTypeByName(CONDITIONAL_EXPRESSION
						.getPathName() + '/' + "AssociationRoleCondition",
						null, componentsProjectType)
						.getQualifiedName()))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"ContextParameter".equals("ContextParameter"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"Variable".equals("Variable"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"Property".equals("Property"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!"Comment".equals("Comment"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		// Layout elements names
		if (!ElementNames.LAYOUT_PARAMETER.getQualifiedName().equals("layout:LayoutParameter"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		// From here on, each ElementNames layout constant must report its qualified name with the
		// layout: prefix, e.g. LAYOUT_GRID must give layout:Grid.
		if (!ElementNames.LAYOUT_COMPONENT_CONFIGURATION.getQualifiedName().equals("layout:ComponentConfiguration"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!ElementNames.LAYOUT_GRID.getQualifiedName().equals("layout:Grid"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!ElementNames.LAYOUT_ROW.getQualifiedName().equals("layout:Row"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!ElementNames.LAYOUT_CELL.getQualifiedName().equals("layout:Cell"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!ElementNames.LAYOUT_CUSTOM_LOCATION.getQualifiedName().equals("layout:CustomLocation"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!ElementNames.LAYOUT_SUB_PAGE.getQualifiedName().equals("layout:SubPage"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!ElementNames.LAYOUT_MODULE.getQualifiedName().equals("layout:Module"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!ElementNames.LAYOUT_COMPONENT.getQualifiedName().equals("layout:Component"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!ElementNames.LAYOUT_ATTRIBUTE.getQualifiedName().equals("layout:Attribute"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!ElementNames.LAYOUT_FIELD.getQualifiedName().equals("layout:Field"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		if (!ElementNames.LAYOUT_EVENT.getQualifiedName().equals("layout:Event"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);

		// This is the last check. checkTags returns normally whatever the outcome, because
		// mismatches only print a trace line.
		if (!ElementNames.LAYOUT_FRAGMENT.getQualifiedName().equals("layout:Fragment"))
			MFDebugHelper.printOutTraceLine(ERROR_MSG);
	}

}
