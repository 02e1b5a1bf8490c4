/*
 * Defines event properties as plugin properties typed by their own nested Type enum, with a map
 * from element name to Type built by EventProperty.createTypeMap when the interface is first
 * initialized. The Type table repeats IComponentProperty.Type entry for entry, with the same
 * element names, icons, editor counts and separators, except that it has no VALIDATION_LINKS or
 * MOBILE_PLATFORM_PROPERTY. The two enums remain distinct types, so a constant here never equals
 * its same-named component counterpart. Their ordinals agree only up to UNKNOWN.
 */
package com.cyderex.ide.units.core;

import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.internal.core.EventProperty;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Image;

public interface IEventProperty extends IPluginProperty<IEventProperty.Type> {

	/**
	 * Filled by the internal EventProperty factory on first access to this field; it is separate
	 * from IComponentProperty's map and holds only this enum's constants.
	 */
	Map<String, Type> TYPES_BY_ELEMENT_NAMES = EventProperty.createTypeMap();

	/**
	 * Event property kinds; declaration order fixes ordinal() and values(), and each constant's
	 * four values never change.
	 */
	public enum Type implements IPropertyType {
		/**
		 * Arguments: element name, icon entry, external editors count, separator characters, with
		 * null stored as an empty string. Example: SORT_ATTRIBUTES is "SortAttributesProperty"
		 * with one editor and separators space and dot; FILE has three editors and no separators;
		 * WEB_SERVICE_OPERATION has no editors but a space separator. Every icon is a dedicated
		 * entry, and none uses ENUM_ITEM.
		 */
		ATTRIBUTE("AttributeProperty", ComponentsImages.ATTRIBUTE_TYPE,
				2, " ."), ATTRIBUTES("AttributesProperty",
						ComponentsImages.ATTRIBUTES_TYPE, 1, "(). "), BOOLEAN(
								"BooleanProperty", ComponentsImages.BOOLEAN_TYPE,
								0, null), CONTENT_TYPE("ContentTypeProperty",
										ComponentsImages.CONTENT_TYPE_TYPE, 0, null), CONTEXT_PARAMETERS(
												"ContextParametersProperty",
												ComponentsImages.CONTEXT_PARAMETERS_TYPE, 2, " "), DB(
														"DBProperty", ComponentsImages.DB_TYPE, 3, " "), DOMAIN_CLASS(
																"DomainClassProperty", ComponentsImages.DOMAIN_CLASS_TYPE, 1, " "), ENUM(
																		"EnumProperty", ComponentsImages.ENUM_TYPE, 0, null), FILE(
																				"FileProperty", ComponentsImages.FILE_TYPE, 3, null), FLOAT(
																						"FloatProperty", ComponentsImages.FLOAT_TYPE, 0, null), INTEGER(
																								"IntegerProperty", ComponentsImages.INTEGER_TYPE, 0, null), JOB(
																										"JobProperty", ComponentsImages.JOB_TYPE, 2, " "), LIST(
																												"ListProperty", ComponentsImages.LIST_TYPE, 1, null), ACTION(
																														"ActionProperty", ComponentsImages.ACTION_TYPE, 2, " "), MODULE(
																																"ModuleProperty", ComponentsImages.MODULE_TYPE, 2, " "), ORDERING(
																																		"OrderingProperty", ComponentsImages.ORDERING_TYPE, 1, " "), PASSWORD(
																																				"PasswordProperty", ComponentsImages.PASSWORD_TYPE, 0, null), ASSOCIATION_ROLE_CHAIN(
																																						"AssociationRoleChainProperty", ComponentsImages.ASSOCIATION_ROLE_CHAIN_TYPE, 1, " ."), ASSOCIATION_ROLE(
																																								"AssociationRoleProperty", ComponentsImages.ASSOCIATION_ROLE_TYPE, 1, " "), ROLES(
																																										"RolesProperty", ComponentsImages.ROLES_TYPE, 2, " "), SELECTION_EXPRESSION(
																																												"SelectionExpressionProperty", ComponentsImages.SELECTION_EXPRESSION_TYPE, 2, null), SERVICE_DATA_PROVIDERS(
																																														"ServiceDataProvidersProperty", ComponentsImages.SERVICE_DATA_PROVIDERS_TYPE, 2, " "), SITE_VIEW(
																																																"SiteViewProperty", ComponentsImages.SITE_VIEW_TYPE, 2, " "), SMTP_SERVER(
																																																		"SMTPServerProperty", ComponentsImages.SMTP_SERVER_TYPE, 3, " "), SORT_ATTRIBUTES(
																																																				"SortAttributesProperty", ComponentsImages.SORT_ATTRIBUTES_TYPE, 1, " ."), STORE_PROCEDURE(
																																																						"StoreProcedureProperty", ComponentsImages.STORE_PROCEDURE_TYPE, 0, null), STRING(
																																																								"StringProperty", ComponentsImages.STRING_TYPE, 0, null), TEXT(
																																																										"TextProperty", ComponentsImages.TEXT_TYPE, 2, null), TYPE(
																																																												"TypeProperty", ComponentsImages.TYPE_TYPE, 0, null), UNKNOWN(
																																																														"UnknownProperty", ComponentsImages.UNKNOWN_TYPE, 0, null), WEB_SERVICE_PROVIDER(
																																																																"WebServiceProviderProperty", ComponentsImages.WEB_SERVICE_PROVIDER_TYPE, 3, " "), WEB_SERVICE_OPERATION(
																																																																		"WebServiceOperationProperty", ComponentsImages.WEB_SERVICE_OPERATION_TYPE, 0, " "), XSD_PROVIDER_PROPERTY(
																																																																				"XSDProviderProperty", ComponentsImages.XSD_PROVIDER_PROPERTY, 0, " "), XSD_ELEMENT_PROPERTY(
																																																																						"XSDElementProperty", ComponentsImages.XSD_ELEMENT_PROPERTY, 1, " "), XSD_TYPE(
																																																																								"XSDTypeProperty", ComponentsImages.XSD_TYPE, 2, null);
		/**
		 * Returned by getElementName; distinct across constants.
		 */
		private final String elemName;

		/**
		 * Held as the icon entry; the SWT Image is obtained only when getImage runs.
		 */
		private final ComponentsImages componentsImages;

		/**
		 * Between 0 and 3 for every constant here.
		 */
		private final int externalEditorsCount;

		/**
		 * Never null; empty when the constant passed null.
		 */
		private final String separatorChars;

		Type(String elemName, ComponentsImages componentsImages,
				int externalEditorsCount, String separatorChars) {
			this.elemName = elemName;
			this.componentsImages = componentsImages;
			this.externalEditorsCount = externalEditorsCount;
			// defaultString maps null to "", so BOOLEAN and XSD_TYPE, for example, store an empty
			// string.
			this.separatorChars = StringUtils.defaultString(separatorChars);
		}

		@Override
		public String getElementName() {
			return elemName;
		}

		@Override
		public Image getImage() {
			// Asks the icon entry on each call; no image is stored here.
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
