/*
 * Defines component properties as plugin properties whose type is the nested Type enum. Each Type
 * constant binds an element name to an icon entry, an external editors count and a string of
 * separator characters, and returns them through the IPropertyType getters, so code typed against
 * IPropertyType can read them. TYPES_BY_ELEMENT_NAMES resolves an element name to its Type and is
 * built by ComponentProperty.createTypeMap when the interface is first initialized. The remaining
 * constants give the tag, attribute names and label used for validation links.
 */
package com.cyderex.ide.units.core;

import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.internal.core.ComponentProperty;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Image;

public interface IComponentProperty extends IPluginProperty<IComponentProperty.Type> {

	/**
	 * Validation-link strings are interface constants, implicitly public static final, so every
	 * implementer and caller sees the same values.
	 */
	String VALIDATION_LINK_TAG = "VRValidationLink";

	String VALIDATION_LINK_REF = "linkId";

	String VALIDATION_LINK_ACTION = "action";

	String VALIDATION_LINK_PROPERTY_LABEL = "Validation Flows";

	/**
	 * Lookup from an element name to its Type, filled by the internal
	 * ComponentProperty.createTypeMap when this interface is initialized, that is, on first access
	 * to this field. As an interface field it is implicitly public, static and final, so one map
	 * is shared by all users; final fixes only the reference, not the map's contents.
	 */
	Map<String, Type> TYPES_BY_ELEMENT_NAMES = ComponentProperty.createTypeMap();

	/**
	 * Component property kinds. Each constant stores four values set once by the constructor; the
	 * getters only return them, apart from getImage, which asks the icon entry. Declaration order
	 * defines ordinal() and the order of values(), so inserting a constant mid-list shifts every
	 * later ordinal.
	 */
	public enum Type implements IPropertyType {
		/**
		 * Arguments in order: element name, icon entry, external editors count, separator
		 * characters. Example: ATTRIBUTE is "AttributeProperty" with 2 editors and separators
		 * space and dot; ATTRIBUTES has 1 editor and separators '(', ')', '.' and space; BOOLEAN
		 * passes null, stored as an empty string. Editor counts run from 0 to 3, with 3 only on
		 * DB, FILE, SMTP_SERVER and WEB_SERVICE_PROVIDER. VALIDATION_LINKS and
		 * MOBILE_PLATFORM_PROPERTY use the ENUM_ITEM icon instead of a *_TYPE entry, and neither
		 * exists in IEventProperty.Type. All element names are distinct.
		 */
		ATTRIBUTE("AttributeProperty", (ComponentsImages.ATTRIBUTE_TYPE), 2, " ."), ATTRIBUTES(
				"AttributesProperty", (ComponentsImages.ATTRIBUTES_TYPE), 1,
				"(). "), BOOLEAN("BooleanProperty",
						(ComponentsImages.BOOLEAN_TYPE), 0, null), CONTENT_TYPE(
								"ContentTypeProperty",
								(ComponentsImages.CONTENT_TYPE_TYPE), 0, null), CONTEXT_PARAMETERS(
										"ContextParametersProperty",
										(ComponentsImages.CONTEXT_PARAMETERS_TYPE), 2,
										" "), DB("DBProperty", (ComponentsImages.DB_TYPE),
												3, " "), DOMAIN_CLASS(
														"DomainClassProperty",
														(ComponentsImages.DOMAIN_CLASS_TYPE),
														1, " "), ENUM("EnumProperty",
																(ComponentsImages.ENUM_TYPE),
																0, null), FILE("FileProperty",
																		(ComponentsImages.FILE_TYPE),
																		3, null), FLOAT(
																				"FloatProperty",
																				(ComponentsImages.FLOAT_TYPE),
																				0, null), INTEGER(
																						"IntegerProperty",
																						(ComponentsImages.INTEGER_TYPE),
																						0,
																						null), JOB(
																								"JobProperty",
																								(ComponentsImages.JOB_TYPE),
																								2,
																								" "), LIST(
																										"ListProperty",
																										(ComponentsImages.LIST_TYPE),
																										1,
																										null), ACTION(
																												"ActionProperty",
																												(ComponentsImages.ACTION_TYPE),
																												2,
																												" "), MODULE(
																														"ModuleProperty",
																														(ComponentsImages.MODULE_TYPE),
																														2,
																														" "), ORDERING(
																																"OrderingProperty",
																																(ComponentsImages.ORDERING_TYPE),
																																1,
																																" "), PASSWORD(
																																		"PasswordProperty",
																																		(ComponentsImages.PASSWORD_TYPE),
																																		0,
																																		null), ASSOCIATION_ROLE_CHAIN(
																																				"AssociationRoleChainProperty",
																																				(ComponentsImages.ASSOCIATION_ROLE_CHAIN_TYPE),
																																				1,
																																				" ."), ASSOCIATION_ROLE(
																																						"AssociationRoleProperty",
																																						(ComponentsImages.ASSOCIATION_ROLE_TYPE),
																																						1,
																																						" "), ROLES(
																																								"RolesProperty",
																																								(ComponentsImages.ROLES_TYPE),
																																								2,
																																								" "), SELECTION_EXPRESSION(
																																										"SelectionExpressionProperty",
																																										(ComponentsImages.SELECTION_EXPRESSION_TYPE),
																																										2,
																																										null), SERVICE_DATA_PROVIDERS(
																																												"ServiceDataProvidersProperty",
																																												(ComponentsImages.SERVICE_DATA_PROVIDERS_TYPE),
																																												2,
																																												" "), SITE_VIEW(
																																														"SiteViewProperty",
																																														(ComponentsImages.SITE_VIEW_TYPE),
																																														2,
																																														" "), SMTP_SERVER(
																																																"SMTPServerProperty",
																																																(ComponentsImages.SMTP_SERVER_TYPE),
																																																3,
																																																" "), SORT_ATTRIBUTES(
																																																		"SortAttributesProperty",
																																																		(ComponentsImages.SORT_ATTRIBUTES_TYPE),
																																																		1,
																																																		" ."), STORE_PROCEDURE(
																																																				"StoreProcedureProperty",
																																																				(ComponentsImages.STORE_PROCEDURE_TYPE),
																																																				0,
																																																				null), STRING(
																																																						"StringProperty",
																																																						(ComponentsImages.STRING_TYPE),
																																																						0,
																																																						null), TEXT(
																																																								"TextProperty",
																																																								(ComponentsImages.TEXT_TYPE),
																																																								2,
																																																								null), TYPE(
																																																										"TypeProperty",
																																																										(ComponentsImages.TYPE_TYPE),
																																																										0,
																																																										null), UNKNOWN(
																																																												"UnknownProperty",
																																																												(ComponentsImages.UNKNOWN_TYPE),
																																																												0,
																																																												null), VALIDATION_LINKS(
																																																														"ValidationLinksProperty",
																																																														(ComponentsImages.ENUM_ITEM),
																																																														2,
																																																														" "), WEB_SERVICE_PROVIDER(
																																																																"WebServiceProviderProperty",
																																																																(ComponentsImages.WEB_SERVICE_PROVIDER_TYPE),
																																																																3,
																																																																" "), WEB_SERVICE_OPERATION(
																																																																		"WebServiceOperationProperty",
																																																																		(ComponentsImages.WEB_SERVICE_OPERATION_TYPE),
																																																																		0,
																																																																		" "), XSD_PROVIDER_PROPERTY(
																																																																				"XSDProviderProperty",
																																																																				(ComponentsImages.XSD_PROVIDER_PROPERTY),
																																																																				0,
																																																																				" "), XSD_ELEMENT_PROPERTY(
																																																																						"XSDElementProperty",
																																																																						(ComponentsImages.XSD_ELEMENT_PROPERTY),
																																																																						1,
																																																																						" "), XSD_TYPE(
																																																																								"XSDTypeProperty",
																																																																								(ComponentsImages.XSD_TYPE),
																																																																								2,
																																																																								null), MOBILE_PLATFORM_PROPERTY(
																																																																										"MobilePlatformProperty",
																																																																										(ComponentsImages.ENUM_ITEM),
																																																																										0,
																																																																										null);
		/**
		 * Returned by getElementName; each constant has a distinct value, so the name identifies
		 * exactly one constant of this enum.
		 */
		private final String elemName;

		/**
		 * Kept as the icon entry rather than an SWT Image, so constructing the enum fetches no
		 * image; getImage asks the entry each time it is called.
		 */
		private final ComponentsImages componentsImages;

		/**
		 * Passed through unchanged by getExternalEditorsCount; values range from 0 to 3 across
		 * this table.
		 */
		private final int externalEditorsCount;

		/**
		 * Non-null after construction; an empty string means the property declares no separator
		 * characters.
		 */
		private final String separatorChars;

		/**
		 * Runs once per constant during class initialization of Type, in declaration order.
		 */
		Type(String elemName, ComponentsImages componentsImages, int externalEditorsCount, String separatorChars) {
			this.elemName = elemName;
			this.componentsImages = componentsImages;
			this.externalEditorsCount = externalEditorsCount;
			// defaultString turns null into an empty string, so getSeparatorChars never returns
			// null; e.g. INTEGER, declared with null, yields "" while DB yields a single space.
			this.separatorChars = StringUtils.defaultString(separatorChars);
		}

		@Override
		public String getElementName() {
			return elemName;
		}

		/**
		 * Delegates to ComponentsImages.get on every call, so any image creation or caching is
		 * decided there, not here.
		 */
		@Override
		public Image getImage() {
			return componentsImages.get();
		}

		@Override
		public int getExternalEditorsCount() {
			return externalEditorsCount;
		}

		@Override
		public String getSeparatorChars() {
			return separatorChars;
		}
	}

}
