/*
 * Validates the plugin-defined properties of view components, operations and events in a dom4j
 * model. For each accepted element it resolves the element's plugin type from its name path. It
 * then walks that type's declared properties and hands each one to the checker registered for the
 * property's type. Each checker reads the component attribute named by the property's
 * "attributeName" setting and reports problems through the running check instance. The checkers
 * are stateless and held in one static map built once at class load. After its own properties,
 * each component's sub-plugin child elements are checked recursively in the same way.
 */
package com.cyderex.ide.model.validation.checks;

import static com.cyderex.ide.model.validation.InteractionProblem.DATA_IMPLEMENTATION;
import static com.cyderex.ide.model.validation.StructureProblem.MISSING;
import static com.cyderex.ide.model.validation.StructureProblem.REFERENCE_ILLEGAL;
import static com.cyderex.ide.model.validation.StructureProblem.REFERENCE_INVALID;
import static com.cyderex.ide.model.validation.StructureProblem.VALUE_INVALID;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.mobile.MobileProject;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IEnumPluginProperty;
import com.cyderex.ide.units.core.IEventProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginProperty.IPropertyType;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.model.Constants;
import com.cyderex.model.domain.DataType;
import com.cyderex.model.elements.AttributeElements;
import com.cyderex.model.elements.DomainClassElements;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.OperationElements;
import com.cyderex.model.elements.RoleElements;
import com.cyderex.model.elements.ViewComponentElements;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Checker instances hold no per-call state; everything a checker needs comes from the component,
 * the property and the outer check passed as the caller, which gives access to the inherited
 * explorer, helper, fixFactory and createProblem.
 */
public final class InvalidPluginPropertiesCheck extends AbstractIfmlCheck {

	/**
	 * Keyed by property type constants from both the component and the event enums, which share
	 * this one map. A type with no entry gets no checker and is skipped when components are
	 * checked.
	 */
	private static final Map<IPropertyType, PropertyCheck> PROPERTY_CHECKS;

	static {
		// Enum constants compare by identity, so a component type and an event type with the same
		// constant name are distinct keys and each needs its own entry.
		Map<IPropertyType, PropertyCheck> map = Maps.newHashMap();

		// Add component property checks
		map.put(IComponentProperty.Type.ATTRIBUTE, new AttributePropertyCheck());
		map.put(IComponentProperty.Type.ATTRIBUTES, new AttributesPropertyCheck());
		map.put(IComponentProperty.Type.BOOLEAN, new BooleanPropertyCheck());
		// Types mapped to EmptyPropertyCheck get no validation; they are registered so the sanity
		// loops below find an entry and log nothing for them.
		map.put(IComponentProperty.Type.CONTENT_TYPE, new EmptyPropertyCheck());
		map.put(IComponentProperty.Type.CONTEXT_PARAMETERS, new ContextParametersPropertyCheck());
		map.put(IComponentProperty.Type.DB, new DBPropertyCheck());
		map.put(IComponentProperty.Type.DOMAIN_CLASS, new DomainClassPropertyCheck());
		map.put(IComponentProperty.Type.ENUM, new EnumPropertyCheck());
		map.put(IComponentProperty.Type.FILE, new EmptyPropertyCheck());
		map.put(IComponentProperty.Type.FLOAT, new FloatPropertyCheck());
		map.put(IComponentProperty.Type.INTEGER, new IntegerPropertyCheck());
		map.put(IComponentProperty.Type.JOB, new JobPropertyCheck());
		map.put(IComponentProperty.Type.LIST, new EmptyPropertyCheck());
		map.put(IComponentProperty.Type.ACTION, new EmptyPropertyCheck());
		map.put(IComponentProperty.Type.MODULE, new EmptyPropertyCheck());
		map.put(IComponentProperty.Type.ORDERING, new EmptyPropertyCheck());
		map.put(IComponentProperty.Type.PASSWORD, new EmptyPropertyCheck());
		// Both the single role type and the role chain type share one checker, which chooses chain
		// handling from the value itself, not from the property type.
		map.put(IComponentProperty.Type.ASSOCIATION_ROLE, new RolePropertyCheck());
		map.put(IComponentProperty.Type.ASSOCIATION_ROLE_CHAIN, new RolePropertyCheck());
		map.put(IComponentProperty.Type.ROLES, new RolesPropertyCheck());
		map.put(IComponentProperty.Type.SELECTION_EXPRESSION, new EmptyPropertyCheck());
		map.put(IComponentProperty.Type.SERVICE_DATA_PROVIDERS, new EmptyPropertyCheck());
		map.put(IComponentProperty.Type.SITE_VIEW, new SiteViewPropertyCheck());
		map.put(IComponentProperty.Type.SMTP_SERVER, new SMTPServerPropertyCheck());
		map.put(IComponentProperty.Type.SORT_ATTRIBUTES, new SortAttributesPropertyCheck());
		map.put(IComponentProperty.Type.STORE_PROCEDURE, new EmptyPropertyCheck());
		map.put(IComponentProperty.Type.STRING, new EmptyPropertyCheck());
		map.put(IComponentProperty.Type.TEXT, new EmptyPropertyCheck());
		map.put(IComponentProperty.Type.TYPE, new EmptyPropertyCheck());
		map.put(IComponentProperty.Type.UNKNOWN, new EmptyPropertyCheck());
		map.put(IComponentProperty.Type.VALIDATION_LINKS, new EmptyPropertyCheck());
		map.put(IComponentProperty.Type.WEB_SERVICE_PROVIDER, new WebServiceProviderPropertyCheck());
		map.put(IComponentProperty.Type.WEB_SERVICE_OPERATION, new EmptyPropertyCheck());
		map.put(IComponentProperty.Type.XSD_ELEMENT_PROPERTY, new EmptyPropertyCheck());
		map.put(IComponentProperty.Type.XSD_PROVIDER_PROPERTY, new XsdProviderPropertyCheck());
		map.put(IComponentProperty.Type.XSD_TYPE, new EmptyPropertyCheck());
		map.put(IComponentProperty.Type.MOBILE_PLATFORM_PROPERTY, new MobilePlatformPropertyCheck());
		
		
		// Add Event property checks
		map.put(IEventProperty.Type.ATTRIBUTE, new AttributePropertyCheck());
		map.put(IEventProperty.Type.ATTRIBUTES, new AttributesPropertyCheck());
		map.put(IEventProperty.Type.BOOLEAN, new BooleanPropertyCheck());
		map.put(IEventProperty.Type.CONTENT_TYPE, new EmptyPropertyCheck());
		map.put(IEventProperty.Type.CONTEXT_PARAMETERS, new ContextParametersPropertyCheck());
		map.put(IEventProperty.Type.DB, new DBPropertyCheck());
		map.put(IEventProperty.Type.DOMAIN_CLASS, new DomainClassPropertyCheck());
		map.put(IEventProperty.Type.ENUM, new EnumPropertyCheck());
		map.put(IEventProperty.Type.FILE, new EmptyPropertyCheck());
		map.put(IEventProperty.Type.FLOAT, new FloatPropertyCheck());
		map.put(IEventProperty.Type.INTEGER, new IntegerPropertyCheck());
		map.put(IEventProperty.Type.JOB, new JobPropertyCheck());
		map.put(IEventProperty.Type.LIST, new EmptyPropertyCheck());
		map.put(IEventProperty.Type.ACTION, new EmptyPropertyCheck());
		map.put(IEventProperty.Type.MODULE, new EmptyPropertyCheck());
		map.put(IEventProperty.Type.ORDERING, new EmptyPropertyCheck());
		map.put(IEventProperty.Type.PASSWORD, new EmptyPropertyCheck());
		map.put(IEventProperty.Type.ASSOCIATION_ROLE, new RolePropertyCheck());
		map.put(IEventProperty.Type.ASSOCIATION_ROLE_CHAIN, new RolePropertyCheck());
		map.put(IEventProperty.Type.ROLES, new RolesPropertyCheck());
		map.put(IEventProperty.Type.SELECTION_EXPRESSION, new EmptyPropertyCheck());
		map.put(IEventProperty.Type.SERVICE_DATA_PROVIDERS, new EmptyPropertyCheck());
		map.put(IEventProperty.Type.SITE_VIEW, new SiteViewPropertyCheck());
		map.put(IEventProperty.Type.SMTP_SERVER, new SMTPServerPropertyCheck());
		map.put(IEventProperty.Type.SORT_ATTRIBUTES, new SortAttributesPropertyCheck());
		map.put(IEventProperty.Type.STORE_PROCEDURE, new EmptyPropertyCheck());
		map.put(IEventProperty.Type.STRING, new EmptyPropertyCheck());
		map.put(IEventProperty.Type.TEXT, new EmptyPropertyCheck());
		map.put(IEventProperty.Type.TYPE, new EmptyPropertyCheck());
		map.put(IEventProperty.Type.UNKNOWN, new EmptyPropertyCheck());
		map.put(IEventProperty.Type.WEB_SERVICE_PROVIDER, new WebServiceProviderPropertyCheck());
		map.put(IEventProperty.Type.WEB_SERVICE_OPERATION, new EmptyPropertyCheck());
		map.put(IEventProperty.Type.XSD_ELEMENT_PROPERTY, new EmptyPropertyCheck());
		map.put(IEventProperty.Type.XSD_PROVIDER_PROPERTY, new XsdProviderPropertyCheck());
		map.put(IEventProperty.Type.XSD_TYPE, new EmptyPropertyCheck());


		// Sanity check against component property types
		for (IComponentProperty.Type type : IComponentProperty.Type.values()) {
			if (!map.containsKey(type)) {
				Logs.logError("Missing component property checker for type " + type);
			}
		}

		// Sanity check against event property types
		for (IEventProperty.Type type : IEventProperty.Type.values()) {
			if (!map.containsKey(type)) {
				Logs.logError("Missing event property checker for type " + type);
			}
		}


		// Wrapped so the shared map cannot be changed after the static block finishes.
		PROPERTY_CHECKS = Collections.unmodifiableMap(map);
	}

	/**
	 * Accepts only view component, operation and event elements and rejects every other element.
	 */
	public boolean filterXMLElement(Element element) {
		if (ViewComponentElements.is(element)) {
			return true;
		}
		if (OperationElements.is(element)) {
			return true;
		}
		if (EventElements.is(element)) {
			return true;
		}
		return false;
	}

	@Override
	protected void doCheck(Element element) {
		checkComponent(element);
	}

	private void checkComponent(Element component) {
		// The element's name path is the key used to find its plugin type; the inherited project
		// type is first mapped to the components project type the lookup expects.
		String tag = UnitHelper.getNamePath(component);
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(projectType);
		IPluginPropertyHolder<?, ?, ?> propertyHolder = UnitHelper.getTypeByName(tag, null, componentsProjectType);
		// An element with no matching plugin type produces no problems, and its children are not
		// visited either.
		if (propertyHolder == null) {
			return;
		}

		// Check the properties of the component
		for (IPluginProperty<?> property : propertyHolder.getProperties()) {
			IPropertyType type = property.getPropertyType();
			PropertyCheck checker = PROPERTY_CHECKS.get(type);
			if (checker == null) {
				continue;
			}
			checker.check(component, property, this);
		}

		// Check the properties of each subcomponent
		for (ISubPluginType<?, ?, ?, ?> subType : propertyHolder.getSubPluginTypes()) {
			List<Element> elems = Elements.selectElements(component, subType.getElementName());
			for (Element subComponent : elems) {
				checkComponent(subComponent);
			}
		}
	}

	/**
	 * Shared static instances are reused for every component, so subclasses must not keep fields
	 * that change between calls.
	 */
	private abstract static class PropertyCheck {
		public abstract void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller);
	}

	/**
	 * Deliberately does nothing; it marks a type as known without validating its value.
	 */
	private static final class EmptyPropertyCheck extends PropertyCheck {
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
		}
	}

	/**
	 * The component attribute holds a space-separated list of attribute expressions, each checked
	 * against the domain class found through the "classIdExpr" XPath.
	 */
	private static final class AttributesPropertyCheck extends PropertyCheck {
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
			String attrName = property.get("attributeName");
			if (Strings.isNullOrEmpty(attrName)) {
				return;
			}
			// dom4j valueOf evaluates the XPath against the component and yields an empty string
			// when nothing matches, so a class that cannot be found ends the check with no
			// problem.
			String dClassId = component.valueOf(property.get("classIdExpr"));
			if (Strings.isNullOrEmpty(dClassId)) {
				return;
			}
			Optional<Element> dClass = caller.explorer.getByIdOptional(dClassId);
			if (!dClass.isPresent()) {
				return;
			}

			// Check attribute expressions
			String attributes = component.attributeValue(attrName);
			if (Strings.isNullOrEmpty(attributes)) {
				return;
			}
			// Runs of spaces give empty tokens, which are dropped; for "a1  a2" only a1 and a2 are
			// checked, and each invalid one gets its own problem.
			for (String attrId : Splitter.on(' ').omitEmptyStrings().split(attributes)) {
				if (caller.helper.isAttributeExpressionValid(dClassId, attrId)) {
					continue;
				}
				caller.createProblem(
					VALUE_INVALID, "Invalid attribute '%s' specified for the attribute %s of the component %s.", attrId, property.getLabel(),
					MElements.getName(component)
				).addTo(component);
			}
		}
	}

	/**
	 * Checks a single attribute expression against the domain class from "classIdExpr". Validity
	 * is tested first, then derivation, and the check stops at the first problem, so a component
	 * gets at most one problem from this checker.
	 */
	private static final class AttributePropertyCheck extends PropertyCheck {
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
			// The element's tag name is used as the kind word in messages, while MElements.getName
			// supplies the model name of the component.
			String compName = component.getName();
			String dClassId = component.valueOf(property.get("classIdExpr"));
			if (Strings.isNullOrEmpty(dClassId)) {
				return;
			}
			Optional<Element> dClass = caller.explorer.getByIdOptional(dClassId);
			if (!dClass.isPresent()) {
				return;
			}
			String attrId = component.attributeValue(property.get("attributeName"));
			String propertyLabel = property.getLabel();

			// Check attribute expression
			if (Strings.isNullOrEmpty(attrId)) {
				return;
			}
			if (!caller.helper.isAttributeExpressionValid(dClassId, attrId)) {
				caller.createProblem(
					VALUE_INVALID, "Invalid %s %s specified for the %s %s",
					propertyLabel, attrId, compName, MElements.getName(component)
				).addTo(component);
				return;
			}
			// Only the exact string "true" allows derived classes; an absent or any other
			// "includeDerived" value rejects a derived class. This is reached only when the
			// expression itself was valid.
			if (!"true".equals(property.get("includeDerived")) && DomainClassElements.isDerived(dClass.get())) {
				caller.createProblem(
					REFERENCE_INVALID, "Invalid derived class %s specified for the %s %s",
					dClassId, compName, MElements.getName(component)
				).addTo(component);
				return;
			}
		}
	}

	/**
	 * An empty or missing value is accepted. Otherwise only the exact lowercase strings pass, so
	 * "TRUE" or "True" is reported.
	 */
	private static final class BooleanPropertyCheck extends PropertyCheck {
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
			String attrName = property.get("attributeName");
			String boolValue = component.attributeValue(attrName);
			if (Strings.isNullOrEmpty(boolValue)) {
				return;
			}
			if ("true".equals(boolValue) || "false".equals(boolValue)) {
				return;
			}
			caller.createProblem(
				VALUE_INVALID, "The value '%s' for the boolean attribute %s of the component %s isn't a boolean value.", boolValue,
				property.getLabel(), MElements.getName(component)
			).addTo(component);
		}
	}

	/**
	 * Unlike the other checkers, an empty or missing value is itself reported as MISSING.
	 */
	private static final class ContextParametersPropertyCheck extends PropertyCheck {
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
			String attrName = property.get("attributeName");
			String values = component.attributeValue(attrName);
			if (Strings.isNullOrEmpty((values))) {
				caller.createProblem(
					MISSING, "The %s attribute of the component %s is empty.", property.getLabel(), MElements.getName(component)
				).addTo(component);
				return;
			}
			// Every id that does not resolve gets its own problem; "p1 p2" with both missing
			// yields two problems.
			for (String contextParId : Splitter.on(' ').omitEmptyStrings().split(values)) {
				Optional<Element> contextPar = caller.explorer.getByIdOptional(contextParId);
				if (!contextPar.isPresent()) {
					caller.createProblem(
						REFERENCE_INVALID, "Invalid value '%s' specified for the attribute %s of the component %s.", contextParId,
						property.getLabel(), MElements.getName(component)
					).addTo(component);
				}
			}
		}
	}

	/**
	 * A missing target is REFERENCE_INVALID, while an existing class that is not allowed is
	 * REFERENCE_ILLEGAL.
	 */
	private static final class DomainClassPropertyCheck extends PropertyCheck {
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
			String entityId = component.attributeValue(property.get("attributeName"));
			if (Strings.isNullOrEmpty(entityId)) {
				return;
			}
			Element entity = caller.explorer.getByIdOptional(entityId).orNull();
			if (entity == null) {
				caller.createProblem(
					REFERENCE_INVALID, "The class %s for the component %s is invalid.", entityId, MElements.getName(component)
				).addTo(component);
				return;
			}
			// Derivation here is judged by the data mapping, not by the class element's own flag
			// as in the single-attribute checker.
			boolean includeDerived = "true".equals(property.get("includeDerived"));
			if (!includeDerived) {
				if (caller.explorer.dataMapping().isDerived(entity)) {
					caller.createProblem(
						REFERENCE_ILLEGAL, "Invalid derived class %s specified for the element %s.", entityId, MElements.getName(component)
					).addTo(component);
					return;
				}
			}
		}
	}

	private static final class EnumPropertyCheck extends PropertyCheck {
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
			String attrName = property.get("attributeName");
			// The cast requires every property registered as an enum type to implement
			// IEnumPluginProperty; any other implementation throws ClassCastException here.
			IEnumPluginProperty<?> enumProp = (IEnumPluginProperty<?>) property;
			// The list of allowed values is built before the empty-value test, so it is built even
			// when the attribute is absent.
			int count = enumProp.getItems().size();
			List<String> values = Lists.newArrayList();
			for (int i = 0; i < count; i++) {
				values.add(enumProp.getItems().get(i).getValue());
			}
			String enumVal = component.attributeValue(attrName);
			if (Strings.isNullOrEmpty(enumVal)) {
				return;
			}
			// The match is exact and case-sensitive: with items "asc" and "desc", a value of "ASC"
			// is reported.
			if (!values.contains(enumVal)) {
				caller.createProblem(
					VALUE_INVALID, "The value '%s' for the attribute %s of the component %s isn't an allowed value.", enumVal,
					property.getLabel(), MElements.getName(component)
				).addTo(component);
			}
		}
	}

	private static final class FloatPropertyCheck extends PropertyCheck {
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
			String attrName = property.get("attributeName");
			String floatValue = component.attributeValue(attrName);
			if (Strings.isNullOrEmpty(floatValue)) {
				return;
			}
			try {
				// Float.parseFloat trims surrounding whitespace and accepts forms such as "1e3",
				// "NaN", "Infinity" and a trailing "f", so only text it cannot parse, such as
				// "1,5", is reported.
				Float.parseFloat(floatValue);
			} catch (NumberFormatException e) {
				caller.createProblem(
					VALUE_INVALID, "The value '%s' for the float attribute %s of the component %s isn't a float value.", floatValue,
					property.getLabel(), MElements.getName(component)
				).addTo(component);
			}
		}
	}

	private static final class IntegerPropertyCheck extends PropertyCheck {
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
			String attrName = property.get("attributeName");
			String integerValue = component.attributeValue(attrName);
			if (Strings.isNullOrEmpty(integerValue)) {
				return;
			}
			try {
				// Integer.parseInt accepts "+5" and "-3" but rejects spaces, decimals and values
				// outside the int range, so "2147483648" or "3.0" is reported.
				Integer.parseInt(integerValue);
			} catch (NumberFormatException e) {
				caller.createProblem(
					VALUE_INVALID, "The value '%s' for the integer attribute %s of the component %s isn't an integer value.", integerValue,
					property.getLabel(), MElements.getName(component)
				).addTo(component);
			}
		}
	}

	private static final class JobPropertyCheck extends PropertyCheck {
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
			String attrName = property.get("attributeName");
			String jobValue = component.attributeValue(attrName);
			if (Strings.isNullOrEmpty(jobValue)) {
				return;
			}
			// Only the existence of the referenced id is tested, not what kind of element it is.
			Optional<Element> jobElem = caller.explorer.getByIdOptional(jobValue);
			if (!jobElem.isPresent()) {
				caller.createProblem(
					REFERENCE_INVALID, "The job %s for the component %s is invalid.", jobValue, MElements.getName(component)
				).addTo(component);
			}
		}
	}

	private static final class RolesPropertyCheck extends PropertyCheck {
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
			String attrName = property.get("attributeName");
			String value = component.attributeValue(attrName);
			if (Strings.isNullOrEmpty(value)) {
				return;
			}
			// Space-separated ids are tested in order, and the loop stops at the first one that
			// does not resolve, so a component gets at most one problem and the message shows the
			// whole value.
			for (String idRef : Splitter.on(' ').omitEmptyStrings().split(value)) {
				Optional<Element> elem = caller.explorer.getByIdOptional(idRef);
				if (!elem.isPresent()) {
					caller.createProblem(
						REFERENCE_INVALID, "The roles %s for the component %s is invalid.", value, MElements.getName(component)
					).addTo(component);
					return;
				}
			}

		}
	}

	private static final class SMTPServerPropertyCheck extends PropertyCheck {
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
			String attrName = property.get("attributeName");
			String serverId = component.attributeValue(attrName);
			if (Strings.isNullOrEmpty(serverId)) {
				return;
			}
			// Existence of the referenced id is the only test; no fix is offered.
			if (!caller.explorer.getByIdOptional(serverId).isPresent()) {
				caller.createProblem(
					REFERENCE_INVALID, "The %s '%s' for the component %s is invalid.", property.getLabel(), serverId,
					MElements.getName(component)
				).addTo(component);
				return;
			}
		}
	}

	private static final class SortAttributesPropertyCheck extends PropertyCheck {

		@Override
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
			// Here "attributeName" names the attribute read on each SortAttribute child, not on
			// the component itself.
			String attrName = property.get("attributeName");
			String dClassId = component.valueOf(property.get("classIdExpr"));
			if (Strings.isNullOrEmpty(dClassId)) {
				return;
			}
			Element dClass = caller.explorer.getByIdOptional(dClassId).orNull();
			if (dClass == null) {
				return;
			}
			// With no SortAttribute children there is nothing to check, so the method returns
			// before any problem can be added.
			List<Element> sortAttrs = Elements.selectElements(component, "SortAttribute");
			if (sortAttrs.isEmpty()) {
				return;
			}
			List<String> sortAttrAttributeIds = Lists.newArrayList();
			// Children with an empty or missing attribute are left out of the id list and are not
			// checked in the loop below.
			for (Element sortAttr : sortAttrs) {
				String attribute = sortAttr.attributeValue(attrName);
				if (!Strings.isNullOrEmpty(attribute)) {
					sortAttrAttributeIds.add(attribute);
				}
			}
			
			for (String attrId : sortAttrAttributeIds) {
				// An invalid expression is reported and its type checks are skipped, since the
				// lookups below need a valid id.
				if (!caller.helper.isAttributeExpressionValid(dClassId, attrId)) {
					caller.createProblem(
						VALUE_INVALID, "Invalid value '%s' specified for the attribute %s of the component %s.", attrId,
						property.getLabel(), MElements.getName(component)
					).addTo(component);
					continue;
				}
				// Values ending in ")" skip the type lookup entirely.
				if (!attrId.endsWith(")")){
					// The id after the last dot names the attribute; "r1.r2.a7" gives "a7", and a
					// value with no dot gives an empty result, so the whole value is used.
					String id = StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(attrId, "."), attrId);
					// Non-optional lookup; it relies on the expression having passed the validity
					// check above.
					Element attr = caller.explorer.getById(id);
					DataType type = AttributeElements.getType(attr);
					if (DataType.TEXT.equals(type)) {
						// The removal fix is wrapped so it applies to the SortAttribute elements
						// whose attribute equals this id, not to the component itself.
						IFix<?> fix = caller.fixFactory.removeElement("Remove the invalid " + property.getLabel());
						fix = caller.fixFactory.distributed("SortAttribute[@attribute = '" + attrId + "']", fix);
						caller.createProblem(
								DATA_IMPLEMENTATION, "The attribute %s should not be used in component %s, due to its type 'text'.", attrId,
								MElements.getName(component)
							).withFix(fix).addTo(component);
						continue;
					}
					if (DataType.BLOB.equals(type)) {
						// A blob is reported only when its storage type is "database" and it has
						// no column attribute in the mapping namespace; a blob with any other
						// storage type, or one with a mapped column, passes.
						if ("database".equals(attr.attributeValue("storageType")) && Strings.isNullOrEmpty(attr.attributeValue(QName.get("column", Constants.MAPPING_NS)))){
							IFix<?> fix = caller.fixFactory.removeElement("Remove the invalid " + property.getLabel());
							fix = caller.fixFactory.distributed("SortAttribute[@attribute = '" + attrId + "']", fix);
							caller.createProblem(
									DATA_IMPLEMENTATION, "The attribute %s is a blob having storage type database and no name column mapped, so it cannot be used as %s by the component %s.", attrId, property.getLabel(),
									MElements.getName(component)
								).withFix(fix).addTo(component);
						}
					}
				}
			}
			
			// The two-argument form returns the empty-string default instead of null when the
			// attribute is absent.
			String attrSet = component.attributeValue("displayAttributes", "");
			for (Element sortAttr : sortAttrs) {
				String sortAttrId = sortAttr.attributeValue("attribute", "");

				if (!attrSet.contains(sortAttrId) && !caller.helper.isAttributeExpressionValid(dClassId, sortAttrId)){
					caller.createProblem(
						DATA_IMPLEMENTATION,
						"The sorting attribute %s specified for the component %s must be also in the list of distinct attributes",
						sortAttrId, MElements.getName(component)
					).addTo(component);
				}
			}
		}

	}

	/**
	 * A missing provider is reported with a fix that removes the component's attribute named by
	 * "attributeName".
	 */
	private static final class WebServiceProviderPropertyCheck extends PropertyCheck {
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
			String attrName = property.get("attributeName");
			String providerId = component.attributeValue(attrName);
			if (Strings.isNullOrEmpty(providerId)) {
				return;
			}
			if (!caller.explorer.getByIdOptional(providerId).isPresent()) {
				IFix<?> fix = caller.fixFactory.removeAttribute("Remove the invalid reference " + providerId, attrName);
				caller.createProblem(
					REFERENCE_INVALID, "The %s '%s' for the component %s is invalid.", property.getLabel(), providerId,
					MElements.getName(component)
				).withFix(fix).addTo(component);
				return;
			}
		}
	}

	private static final class MobilePlatformPropertyCheck extends PropertyCheck {

		/**
		 * Built once, when this nested class is first used, from the platforms MobileProject
		 * reports as available; the set collapses duplicate names.
		 */
		private static final Collection<String> SUPPORTED_PLATFORM_NAMES;
		
		static {
			Set<String> set = Sets.newHashSet();
			for (MobileProject.Platform platform : MobileProject.Platform.getAvailables()) {
				set.add(platform.modelAttributeVale);
			}
			SUPPORTED_PLATFORM_NAMES = Collections.unmodifiableSet(set);
		}
		
		@Override
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
			String attrName = property.get("attributeName");
			String platformName = component.attributeValue(attrName);
			if (Strings.isNullOrEmpty(platformName)) {
				return;
			}
			// The value must equal one of the collected names exactly; an empty or missing value
			// was accepted above.
			if (!SUPPORTED_PLATFORM_NAMES.contains(platformName)) {
				caller.createProblem(
					VALUE_INVALID, "The value '%s' for the platform %s of the component %s isn't an allowed value.", platformName,
					property.getLabel(), MElements.getName(component)
				).addTo(component);
			}
		}
		
	}
	
	private static final class XsdProviderPropertyCheck extends PropertyCheck {
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
			String attrName = property.get("attributeName");
			String providerId = component.attributeValue(attrName);
			if (Strings.isNullOrEmpty(providerId)) {
				return;
			}
			// Like the web service provider check, an unresolved id is reported with a fix that
			// removes the referencing attribute.
			if (!caller.explorer.getByIdOptional(providerId).isPresent()) {
				IFix<?> fix = caller.fixFactory.removeAttribute("Remove the invalid reference " + providerId, attrName);
				caller.createProblem(
					REFERENCE_INVALID, "The %s '%s' for the component %s is invalid.", property.getLabel(), providerId,
					MElements.getName(component)
				).withFix(fix).addTo(component);
				return;
			}
		}
	}

	private static final class DBPropertyCheck extends PropertyCheck {
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
			String attrName = property.get("attributeName");
			String dbId = component.attributeValue(attrName);
			if (Strings.isNullOrEmpty(dbId)) {
				return;
			}
			// Existence of the referenced id is the only test, and no fix is attached.
			if (!caller.explorer.getByIdOptional(dbId).isPresent()) {
				caller.createProblem(
					REFERENCE_INVALID, "The %s '%s' for the component %s is invalid.", property.getLabel(), dbId,
					MElements.getName(component)
				).addTo(component);
				return;
			}
		}
	}

	private static final class SiteViewPropertyCheck extends PropertyCheck {
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
			String attrName = property.get("attributeName");
			String svId = component.attributeValue(attrName);
			if (Strings.isNullOrEmpty(svId)) {
				return;
			}
			// Existence of the referenced id is the only test, and no fix is attached.
			if (!caller.explorer.getByIdOptional(svId).isPresent()) {
				caller.createProblem(
					REFERENCE_INVALID, "The %s '%s' for the component %s is invalid.", property.getLabel(), svId,
					MElements.getName(component)
				).addTo(component);
				return;
			}
		}
	}

	/**
	 * Checks either one association role id or a dot-separated chain of them, stopping at the
	 * first problem in both modes.
	 */
	private static final class RolePropertyCheck extends PropertyCheck {	
		public void check(Element component, IPluginProperty<?> property, InvalidPluginPropertiesCheck caller) {
			String attrName = property.get("attributeName");
			String roleId = component.attributeValue(attrName);
			if (Strings.isNullOrEmpty(roleId)) {
				return;
			}
			// Any '.' anywhere in the value selects chain mode, and the chain is split on dots.
			// Each dot-separated token is treated as one role id. Chain checking stops
			// at the first problem, so a component gets at most one chain problem.
			if (roleId.indexOf(".") != -1) {
				// Stays null until the first token is resolved; its source class seeds the walk.
				Element currentClass = null;
				boolean first = true;
				for (String rid: Splitter.on('.').omitEmptyStrings().split(roleId)){
					Optional<Element> role = caller.explorer.getByIdOptional(rid);
					if (!role.isPresent()){
						caller.createProblem(
								REFERENCE_INVALID, "The association role chain for %s references an invalid role", MElements.getName(component)
						).addTo(component);
						return;
					}
					
					if (first){
						// The start class comes from the first token's source domain class. It is
						// looked up after that token's existence has been tested above.
						currentClass = caller.explorer.domainModel().getSourceDomainClass(role.get());
						first = false;
					}
					
					// Each role must be an outgoing role of the current class, and the current
					// class then moves to that role's target. For "r1.r2", r1 must leave the
					// source class of r1, and r2 must leave the target class of r1.
					Collection<Element> validRoles = caller.explorer.domainModel().getOutgoingRoles(currentClass);
					
					if (!validRoles.contains(role.get())){
						caller.createProblem(
								REFERENCE_ILLEGAL, "Invalid association role chain for %s", MElements.getName(component)
						).addTo(component);
						return;
					}
					
					if (!"true".equals(property.get("includeDerived")) && RoleElements.isDerived(role.get())) {
						caller.createProblem(
								REFERENCE_ILLEGAL, "Invalid derived role used into the role chain for %s", MElements.getName(component)
						).addTo(component);
						return;
					}
					
					// After the last token the target class is not used again; it only matters as
					// the start class for the next token.
					currentClass = caller.explorer.domainModel().getTargetDomainClass(role.get());
				}
			} else {
				// Without a dot the value is one role id: a missing id is REFERENCE_INVALID, and a
				// derived role is REFERENCE_ILLEGAL unless "includeDerived" is exactly "true".
				Optional<Element> role = caller.explorer.getByIdOptional(roleId);
				if (!role.isPresent()) {
					caller.createProblem(
							REFERENCE_INVALID, "The association role %s for the component %s is invalid",roleId, MElements.getName(component)
					).addTo(component);
					return;
				}
				if (!"true".equals(property.get("includeDerived")) && RoleElements.isDerived(role.get())) {
					caller.createProblem(
							REFERENCE_ILLEGAL, "Invalid derived role '%s' specified for the component '%s'", RoleElements.getName(role.get()), MElements.getName(component)
					).addTo(component);
					return;
				}
			}
		}
	}
}
