/*
 * Builds the property descriptors that a model compare view shows for one element: plugin-defined
 * properties of units, events and service data providers, validation rule properties, and
 * attributes supplied by the comparator's clipboard handler. Two static maps, filled once at class
 * load, link a property type to the public two-argument constructor of the descriptor class that
 * displays it. Each registration looks up that constructor by reflection and logs if it fails, and
 * a diagnostic pass then reports any type left without an entry. createPluginPropertyDescriptors
 * picks the property source from the element's kind and calls createPropertyDescriptor for each
 * property, which instantiates through the maps or falls back to an ErrorPropertyDescriptor; the
 * clipboard handler's attributes are then appended.
 */
package com.cyderex.ide.ui.compare.properties;

import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ICustomClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;
import com.cyderex.commons.mf.ui.compare.properties.ErrorPropertyDescriptor;
import com.cyderex.commons.mf.ui.compare.properties.IPropertyDescriptor;
import com.cyderex.commons.mf.ui.compare.properties.MFPropertyDescriptorFactory;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IAssociationRoleChainProperty;
import com.cyderex.ide.components.core.model.validation.IAttributeProperty;
import com.cyderex.ide.components.core.model.validation.IAttributesProperty;
import com.cyderex.ide.components.core.model.validation.IBooleanProperty;
import com.cyderex.ide.components.core.model.validation.ICompanionProperty;
import com.cyderex.ide.components.core.model.validation.IDatabaseProperty;
import com.cyderex.ide.components.core.model.validation.IDomainClassProperty;
import com.cyderex.ide.components.core.model.validation.IEnumProperty;
import com.cyderex.ide.components.core.model.validation.IFileProperty;
import com.cyderex.ide.components.core.model.validation.IFloatProperty;
import com.cyderex.ide.components.core.model.validation.IIntegerProperty;
import com.cyderex.ide.components.core.model.validation.IListProperty;
import com.cyderex.ide.components.core.model.validation.IOrderingProperty;
import com.cyderex.ide.components.core.model.validation.ISelectionExpressionProperty;
import com.cyderex.ide.components.core.model.validation.IStoredProcedureProperty;
import com.cyderex.ide.components.core.model.validation.IStringProperty;
import com.cyderex.ide.components.core.model.validation.ITextProperty;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationLinksProperty;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.core.model.validation.IXsdProviderProperty;
import com.cyderex.ide.components.core.model.validation.IXsdTypeProperty;
import com.cyderex.ide.components.core.model.validation.ValidationMetaModel;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.operations.GlobalURLFragmentAttributeDescriptor;
import com.cyderex.ide.core.operations.PageURLFragmentAttributeDescriptor;
import com.cyderex.ide.core.operations.SubEventClipboardHandler;
import com.cyderex.ide.core.operations.SubUnitClipboardHandler;
import com.cyderex.ide.core.operations.SubVRuleClipboardHandler;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.ui.compare.WRComparePlugin;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IEventProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.mf.core.IModelElement;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;

/**
 * Every descriptor built here receives the inherited compareManager field, which the constructor
 * hands to the superclass.
 */
public class WebMLPropertyDescriptorFactory extends MFPropertyDescriptorFactory {

	/**
	 * Holds the constants of both IComponentProperty.Type and IEventProperty.Type under their
	 * common IPluginProperty.IPropertyType key. Enum constants compare by identity, so ATTRIBUTE
	 * from one enum and ATTRIBUTE from the other are separate keys. The map is only written from
	 * the static block below, and a type missing from it makes createPropertyDescriptor log and
	 * return an error descriptor.
	 */
	private final static Map<IPluginProperty.IPropertyType, Constructor<? extends IUnitPropertyDescriptor>> PLUGIN_PROPERTY_CONSTRUCTORS = Maps
			.newHashMap();

	static {
		// Many types share one descriptor class: ATTRIBUTE, DB and ROLES, for example, all resolve
		// to the IdRefsUnitPropertyDescriptor constructor. Because the map is a HashMap, a second
		// registration for the same constant would replace the first.
		registerConstructor(IComponentProperty.Type.ATTRIBUTE,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.ATTRIBUTES,
				AttributesUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.BOOLEAN,
				AttributeUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.CONTENT_TYPE,
				AttributeUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.CONTEXT_PARAMETERS,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.DB,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.DOMAIN_CLASS,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.ENUM,
				EnumUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.FILE,
				AttributeUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.FLOAT,
				AttributeUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.INTEGER,
				AttributeUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.JOB,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.LIST,
				ListUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.ACTION,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.MODULE,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.ORDERING,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.PASSWORD,
				PasswordUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.ASSOCIATION_ROLE,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.ASSOCIATION_ROLE_CHAIN,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.ROLES,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.SELECTION_EXPRESSION,
				SelectionExpressionUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.SERVICE_DATA_PROVIDERS,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.SITE_VIEW,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.SMTP_SERVER,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.SORT_ATTRIBUTES,
				SortAttributesPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.STORE_PROCEDURE,
				AttributeUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.STRING,
				AttributeUnitPropertyDescriptor.class);

		// Component TEXT properties use the component-specific text descriptor, while event TEXT
		// properties further down use the event variant.
		registerConstructor(IComponentProperty.Type.TEXT,
				WebMLTextComponentElementPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.TYPE,
				TypePropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.VALIDATION_LINKS,
				ValidationLinksUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.WEB_SERVICE_PROVIDER,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.WEB_SERVICE_OPERATION,
				AttributeUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.XSD_ELEMENT_PROPERTY,
				AttributeUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.XSD_PROVIDER_PROPERTY,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IComponentProperty.Type.XSD_TYPE,
				AttributeUnitPropertyDescriptor.class);

		// mobile properties
		registerConstructor(IComponentProperty.Type.MOBILE_PLATFORM_PROPERTY,
				MobilePlatformPropertyDescriptor.class);

		// The event registrations repeat the component list entry by entry, so a type added to
		// both enums needs an entry in each list.
		registerConstructor(IEventProperty.Type.ATTRIBUTE,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.ATTRIBUTES,
				AttributesUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.BOOLEAN,
				AttributeUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.CONTENT_TYPE,
				AttributeUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.CONTEXT_PARAMETERS,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.DB,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.DOMAIN_CLASS,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.ENUM,
				EnumUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.FILE,
				AttributeUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.FLOAT,
				AttributeUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.INTEGER,
				AttributeUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.JOB,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.LIST,
				ListUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.ACTION,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.MODULE,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.ORDERING,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.PASSWORD,
				PasswordUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.ASSOCIATION_ROLE,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.ASSOCIATION_ROLE_CHAIN,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.ROLES,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.SELECTION_EXPRESSION,
				SelectionExpressionUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.SERVICE_DATA_PROVIDERS,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.SITE_VIEW,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.SMTP_SERVER,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.SORT_ATTRIBUTES,
				SortAttributesPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.STORE_PROCEDURE,
				AttributeUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.STRING,
				AttributeUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.TEXT,
				WebMLTextEventElementPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.TYPE,
				TypePropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.WEB_SERVICE_PROVIDER,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.WEB_SERVICE_OPERATION,
				AttributeUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.XSD_ELEMENT_PROPERTY,
				AttributeUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.XSD_PROVIDER_PROPERTY,
				IdRefsUnitPropertyDescriptor.class);

		registerConstructor(IEventProperty.Type.XSD_TYPE,
				AttributeUnitPropertyDescriptor.class);

		// Reports on standard error each component type other than UNKNOWN that has no entry,
		// including types whose constructor lookup failed during registration. Nothing is added
		// here, so such types still produce error descriptors later.
		try {
			for (IComponentProperty.Type type : IComponentProperty.Type
					.values()) {
				if (IComponentProperty.Type.UNKNOWN != type
						&& !PLUGIN_PROPERTY_CONSTRUCTORS.containsKey(type)) {
					System.err.println("WARNING " + WebMLPropertyDescriptorFactory.class
							+ " - property type not found : " + type);
				}
			}
		} catch (Exception e) {
			Logs.logError(e, null);
		}
		// Runs in its own try block, so an exception while checking component types does not skip
		// the check of event types.
		try {
			for (IEventProperty.Type type : IEventProperty.Type.values()) {
				if (IEventProperty.Type.UNKNOWN != type
						&& !PLUGIN_PROPERTY_CONSTRUCTORS.containsKey(type)) {
					System.err.println("WARNING " + WebMLPropertyDescriptorFactory.class
							+ " - property type not found : " + type);
				}
			}
		} catch (Exception e) {
			Logs.logError(e, null);
		}
	}

	/**
	 * Keyed by the validation property interface and compared with the result of getPublicType().
	 * Static initializers run in text order, so this field must stay declared before the static
	 * block that fills it. The first block only touches the plugin map and is unaffected.
	 */
	private final static Map<Class<? extends IValidationProperty>, Constructor<? extends IVRulePropertyDescriptor>> VRULE_PROPERTY_CONSTRUCTORS = Maps
			.newHashMap();

	static {
		// Lookup is by exact class, not by assignability, so every public validation property type
		// needs its own entry here. A subinterface of a registered type would not match.
		registerConstructor(IAttributeProperty.class,
				IdRefsVRulePropertyDescriptor.class);
		registerConstructor(IAttributesProperty.class,
				AttributesVRulePropertyDescriptor.class);
		registerConstructor(IBooleanProperty.class,
				AttributeVRulePropertyDescriptor.class);
		registerConstructor(IDatabaseProperty.class,
				IdRefsVRulePropertyDescriptor.class);
		registerConstructor(IDomainClassProperty.class,
				IdRefsVRulePropertyDescriptor.class);
		registerConstructor(IEnumProperty.class,
				EnumVRulePropertyDescriptor.class);
		registerConstructor(ICompanionProperty.class,
				IdRefsVRulePropertyDescriptor.class);
		registerConstructor(IFileProperty.class,
				AttributeVRulePropertyDescriptor.class);
		registerConstructor(IFloatProperty.class,
				AttributeVRulePropertyDescriptor.class);
		registerConstructor(IIntegerProperty.class,
				AttributeVRulePropertyDescriptor.class);
		registerConstructor(IListProperty.class,
				ListVRulePropertyDescriptor.class);
		registerConstructor(IOrderingProperty.class,
				IdRefsVRulePropertyDescriptor.class);
		registerConstructor(IAssociationRoleChainProperty.class,
				IdRefsVRulePropertyDescriptor.class);
		registerConstructor(ISelectionExpressionProperty.class,
				SelectionExpressionVRulePropertyDescriptor.class);
		registerConstructor(IStoredProcedureProperty.class,
				AttributeVRulePropertyDescriptor.class);
		registerConstructor(IStringProperty.class,
				AttributeVRulePropertyDescriptor.class);
		registerConstructor(ITextProperty.class,
				WebMLTextElementVRulePropertyDescriptor.class);
		registerConstructor(IXsdProviderProperty.class,
				IdRefsVRulePropertyDescriptor.class);
		registerConstructor(IXsdTypeProperty.class,
				AttributeVRulePropertyDescriptor.class);
		registerConstructor(IValidationLinksProperty.class,
				ValidationLinksVRulePropertyDescriptor.class);
		// Walks every public type of the validation meta model and warns for each validation
		// property type without a constructor. Testing get() for null is equivalent to
		// containsKey, because a constructor is only put into the map after a successful lookup.
		try {
			for (Class<? extends IModelElement> type : ValidationMetaModel.INSTANCE
					.getPublicTypes()) {
				if (IValidationProperty.class.isAssignableFrom(type)
						&& VRULE_PROPERTY_CONSTRUCTORS.get(type) == null) {
					System.err
							.println("WARNING: "
									+ IVRulePropertyDescriptor.class
											.toString()
									+ " not found the following validation property "
									+ type);

				}
			}
		} catch (Throwable t) {
			// the check is only a diagnostic, failures are ignored
		}

	}

	/**
	 * Resolves the public constructor taking exactly (IPluginProperty, IMFCompareManager) once, at
	 * class load, so createPropertyDescriptor only has to call newInstance. getConstructor finds
	 * public constructors with those exact parameter types only. On any failure the error is
	 * logged and the type stays unmapped.
	 */
	private static void registerConstructor(
			IPluginProperty.IPropertyType propertyType,
			Class<? extends IUnitPropertyDescriptor> cl) {
		try {
			Constructor<? extends IUnitPropertyDescriptor> constr = cl
					.getConstructor(IPluginProperty.class,
							IMFCompareManager.class);
			PLUGIN_PROPERTY_CONSTRUCTORS.put(propertyType, constr);
		} catch (Throwable ex) {
			Logs.logError(
					ex,
					"Could not find a suitable public constructor for the class "
							+ cl, WRComparePlugin.getDefault().getBundle());
		}
	}

	/**
	 * Same as the plugin overload, but the constructor must take (IValidationProperty,
	 * IMFCompareManager) and the result goes into the validation map.
	 */
	private static void registerConstructor(
			Class<? extends IValidationProperty> type,
			Class<? extends IVRulePropertyDescriptor> cl) {
		try {
			Constructor<? extends IVRulePropertyDescriptor> constr = cl
					.getConstructor(IValidationProperty.class,
							IMFCompareManager.class);
			VRULE_PROPERTY_CONSTRUCTORS.put(type, constr);
		} catch (Throwable ex) {
			Logs.logError(
					ex,
					"Could not find a suitable public constructor for the class "
							+ cl, WRComparePlugin.getDefault().getBundle());
		}
	}

	/**
	 * The manager is kept by the superclass and passed to every descriptor this factory creates.
	 */
	public WebMLPropertyDescriptorFactory(IMFCompareManager compareManager) {
		super(compareManager);
	}

	/**
	 * Returns a descriptor for plugin properties and validation properties, and null for any other
	 * object. A plugin property with no error status and a mapped type is built reflectively; for
	 * example, an ENUM property becomes an EnumUnitPropertyDescriptor built from (property,
	 * compareManager). A missing mapping or a failed instantiation is logged and falls through to
	 * the same error descriptor that is used for properties that carry an error status.
	 */
	private final IPropertyDescriptor createPropertyDescriptor(Object prop) {
		if (prop instanceof IPluginProperty) {
			IPluginProperty<?> pluginProp = (IPluginProperty<?>) prop;
			if (pluginProp.getErrorStatus() == null) {

				Constructor<? extends IUnitPropertyDescriptor> constr = PLUGIN_PROPERTY_CONSTRUCTORS
						.get(pluginProp.getPropertyType());
				if (constr != null) {

					try {
						return constr.newInstance(pluginProp, compareManager);
					} catch (Throwable t) {
						Logs.logError(
								t,
								"Could not create an object of class "
										+ constr.getDeclaringClass(), WRComparePlugin
										.getDefault().getBundle());
					}
				} else {
					Logs.logError(
							"Could not create an object for property "
									+ pluginProp.getLabel() + ":" + " type="
									+ pluginProp.getPropertyType(), 
									WRComparePlugin.getDefault().getBundle());
				}

			}
			// The error row is named after the property type's string form followed by a colon,
			// and it shows the property's error status.
			String propName = pluginProp.getPropertyType() + ":";
			return new ErrorPropertyDescriptor(propName, pluginProp
					.getErrorStatus(), compareManager);
		} else if (prop instanceof IValidationProperty) {
			// Validation properties have no error status of their own. Any failure here yields an
			// error descriptor named after the public type, with the fixed text "Error".
			IValidationProperty validationProperty = (IValidationProperty) prop;
			Class<? extends IModelElement> type = validationProperty
					.getPublicType();
			Constructor<? extends IVRulePropertyDescriptor> constr = VRULE_PROPERTY_CONSTRUCTORS
					.get(type);
			if (constr != null) {

				try {
					return constr.newInstance(validationProperty,
							compareManager);
				} catch (Throwable t) {
					Logs.logError(
							t,
							"Could not create an object of class "
									+ constr.getDeclaringClass(), 
									WRComparePlugin.getDefault().getBundle());
				}
			} else {
				Logs.logError("Could not create an object for property "
						+ type, WRComparePlugin.getDefault().getBundle());
			}
			return new ErrorPropertyDescriptor(type + ":", "Error",
					compareManager);
		}
		// Callers skip a null result, so objects of any other kind simply add no row.
		return null;
	}

	/**
	 * Returns, in order, the plugin or validation descriptors, then the clipboard handler's
	 * attributes filtered by the alreadyAddedDescriptors ids, then external descriptors from
	 * sub-unit, sub-event or sub-vrule handlers. A null alreadyAddedDescriptors disables the
	 * filter. The set is only read, never updated, so duplicates inside the returned list itself
	 * are not removed.
	 */
	public final List<IPropertyDescriptor> createPluginPropertyDescriptors(
			IMFElement element, IMFStructureComparator comparator,
			Set<String> alreadyAddedDescriptors, IProject project) {

		List<IPropertyDescriptor> componentProperyDescriptors = new ArrayList<IPropertyDescriptor>();
		if (element instanceof ISubVRulesContainer) {

			// Elements that hold validation rules take their properties from the validation
			// container resolved for the project instead of from a plugin property holder.
			IValidationContainer validationContainer = VRuleHelper
					.getValidationContainer((ISubVRulesContainer) element,
							project);
			// A null container only skips the validation properties; the clipboard steps below
			// still run for the element.
			if (validationContainer != null)
				for (IValidationProperty prop : validationContainer
						.getPropertyList()) {
					IPropertyDescriptor propDescriptor = createPropertyDescriptor(prop);
					if (propDescriptor != null) {
						componentProperyDescriptors.add(propDescriptor);
					}
				}
		} else {

			// The project type is resolved once and passed to whichever UnitHelper lookup the
			// element's kind selects.
			ComponentsProjectType componentsProjectType = ComponentsProjectType
					.getSupportedType(project);
			IPluginPropertyHolder<?, ?, ?> propertyHolder = null;
			// The instanceof checks run in this order, so an element implementing more than one of
			// these interfaces is handled by the first matching branch. Any other element is
			// treated as a top-level plugin element.
			if (element instanceof IServiceDataProvider) {
				propertyHolder = UnitHelper.getServiceDataProviderType(
						(IServiceDataProvider) element, componentsProjectType);
			} else if (element instanceof ISubUnit) {
				propertyHolder = UnitHelper.getSubComponentType(
						(ISubUnit) element, componentsProjectType);
			} else if (element instanceof ISubEvent) {
				propertyHolder = UnitHelper.getSubEventType(
						(ISubEvent) element, componentsProjectType);
			} else {
				propertyHolder = UnitHelper.getTopPluginType(element,
						componentsProjectType);
			}
			if (propertyHolder != null) {
				for (IPluginProperty<?> prop : propertyHolder.getProperties()) {
					IPropertyDescriptor propDescriptor = createPropertyDescriptor(prop);
					if (propDescriptor != null) {
						componentProperyDescriptors.add(propDescriptor);
					}
					// Each ATTRIBUTES property gets an extra display-all row right after its own
					// descriptor, even when that descriptor was null. The row is skipped only when
					// the "allAttributeName" value equals the empty string; a null value still
					// passes, because "".equals(null) is false.
					if (IComponentProperty.Type.ATTRIBUTES == prop
							.getPropertyType()) {
						if (!"".equals(prop.get("allAttributeName"))) {
							componentProperyDescriptors
									.add(new DisplayAllPropertyDescriptor(prop,
											compareManager));
						}
					}
				}
			}
		}
		// The comparator must not be null. A null handler skips the attribute loop, and every
		// instanceof check below is false for null.
		AbstractMFClipboardHandler clipboardHandler = comparator.getHandler();

		if (clipboardHandler != null) {
			for (IClipboardAttributeDescriptor descr : clipboardHandler
					.getAttributesToCopy()) {
				// Passing true builds each descriptor enabled. The id check then keeps attributes
				// the caller has already shown from being added twice.
				IPropertyDescriptor propDescriptor = createAttributeDescriptor(
						descr, true);
				if (propDescriptor != null
						&& (alreadyAddedDescriptors == null || !alreadyAddedDescriptors
								.contains(propDescriptor.getId()))) {
					componentProperyDescriptors.add(propDescriptor);
				}
			}
		}
		// External descriptors depend on the element being compared and are added without the
		// alreadyAddedDescriptors filter.
		if (clipboardHandler instanceof SubUnitClipboardHandler) {
			for (IClipboardAttributeDescriptor descr : ((SubUnitClipboardHandler) clipboardHandler)
					.getExternalPropertyDescriptors(element)) {
				IPropertyDescriptor propDescriptor = createAttributeDescriptor(
						descr, true);
				if (propDescriptor != null) {
					componentProperyDescriptors.add(propDescriptor);
				}
			}
		}

		// Same handling as for sub-unit handlers, asking the sub-event handler for the element's
		// external descriptors.
		if (clipboardHandler instanceof SubEventClipboardHandler) {
			for (IClipboardAttributeDescriptor descr : ((SubEventClipboardHandler) clipboardHandler)
					.getExternalPropertyDescriptors(element)) {
				IPropertyDescriptor propDescriptor = createAttributeDescriptor(
						descr, true);
				if (propDescriptor != null) {
					componentProperyDescriptors.add(propDescriptor);
				}
			}
		}

		// Same handling again for sub-vrule handlers. The return inside this branch gives the same
		// list as the final return.
		if (clipboardHandler instanceof SubVRuleClipboardHandler) {
			for (IClipboardAttributeDescriptor descr : ((SubVRuleClipboardHandler) clipboardHandler)
					.getExternalPropertyDescriptors(element)) {
				IPropertyDescriptor propDescriptor = createAttributeDescriptor(
						descr, true);
				if (propDescriptor != null) {
					componentProperyDescriptors.add(propDescriptor);
				}
			}
			return componentProperyDescriptors;
		}

		return componentProperyDescriptors;
	}
	
	/**
	 * External custom descriptors are checked first, so one that also implements a URL fragment
	 * descriptor type is still built by its own createCustomAttributeDescriptor. Global and page
	 * URL fragment descriptors get the matching property descriptors, and everything else goes to
	 * the superclass.
	 */
	@Override
	public IPropertyDescriptor createCustomAttributeDescriptor(
			ICustomClipboardAttributeDescriptor attributeDescriptor,
			boolean enabled) {
		if(attributeDescriptor instanceof IExternalCustomClipboardAttributeDescriptor ) {
			return ((IExternalCustomClipboardAttributeDescriptor) attributeDescriptor).
					createCustomAttributeDescriptor(enabled, compareManager);
		}
		if (attributeDescriptor instanceof GlobalURLFragmentAttributeDescriptor) {
			return new GlobalURLFragmentAttributePropertyDescriptor(
					(GlobalURLFragmentAttributeDescriptor) attributeDescriptor,
					enabled, compareManager);
		}
		if (attributeDescriptor instanceof PageURLFragmentAttributeDescriptor) {
			return new PageURLFragmentAttributePropertyDescriptor(
					(PageURLFragmentAttributeDescriptor) attributeDescriptor,
					enabled, compareManager);
		}
		return super.createCustomAttributeDescriptor(attributeDescriptor,
				enabled);
	}



}
