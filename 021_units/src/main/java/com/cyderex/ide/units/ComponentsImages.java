/*
 * Lists the image resources of the components UI, each tied to a plugin-relative icon path. Every
 * constant shares one ImageRegistry, which is built on first use from the display returned by
 * Displays. The instance getters pass that registry, the constant itself and a disabled flag to
 * MFImageProviders, which returns plain or overlaid images and descriptors. The static helpers
 * instead resolve a type name or a slash-separated name path through the unit model of a
 * ComponentsProjectType, and fall back to UNKNOWN_COMPONENT or null when nothing matches.
 */
package com.cyderex.ide.units;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.ui.graphics.IImageProvider;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.ui.IMFCustomImageDescriptorBuilder;
import com.cyderex.commons.mf.ui.IMFImageProvider;
import com.cyderex.commons.mf.ui.MFImageProviders;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.ITopPluginType;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

public enum ComponentsImages implements IMFImageProvider {
	/**
	 * ACTION_TYPE and MODULE_TYPE name the same file path,
	 * icons/obj16/operation_module_type_obj.png.
	 */
	ACTION_TYPE("icons/obj16/operation_module_type_obj.png"),
	ADD_UNITS_PROJECT_WIZBAN("icons/wizban/add_units_prj_wiz.png"),
	NEW_COMPONENT_WIZBAN("icons/wizban/new_component_wiz.png"),
	NEW_EVENT_WIZBAN("icons/wizban/new_event_wiz.png"),
	ASSOCIATION_ROLE_CHAIN_TYPE("icons/obj16/association_role_chain_type_obj.png"),
	ASSOCIATION_ROLE_CONDITION("icons/obj16/association_role_cond_obj.png"),
	ASSOCIATION_ROLE_TYPE("icons/obj16/association_role_type_obj.png"),
	ATTRIBUTES_CONDITION("icons/obj16/atts_cond_obj.png"),
	ATTRIBUTES_TYPE("icons/obj16/atts_type_obj.png"),
	ATTRIBUTE_TYPE("icons/obj16/attr_type_obj.png"),
	BOOLEAN_TYPE("icons/obj16/bool_type_obj.png"),
	CONDITIONAL_EXPRESSION("icons/obj16/conditional_expression_obj.png"),
	CONTENT_TYPE_TYPE("icons/obj16/content_type_obj.png"),
	CONTEXT_PARAMETERS_TYPE("icons/obj16/ctx_params_type_obj.png"),
	DB_TYPE("icons/obj16/db_type_obj.png"),
	DEFAULT_OVR("icons/ovr16/default_ovr.png"),
	DOMAIN_CLASS_TYPE("icons/obj16/domain_class_type_obj.png"),
	ENABLED("icons/obj16/enabled_obj.png"),
	ENUM_ITEM("icons/obj16/enum_item_obj.png"),
	ENUM_TYPE("icons/obj16/enum_type_obj.png"),
	FILE_TYPE("icons/obj16/file_type_obj.png"),
	FLOAT_TYPE("icons/obj16/float_type_obj.png"),
	FORM("icons/obj16/form_obj.png"),
	HOME_OVR("icons/ovr16/home_ovr.png"),
	INPUT_DESCRIPTION("icons/obj16/input_descr_obj.png"),
	INPUT_PARAMS("icons/obj16/input_params_obj.png"),
	INTEGER_TYPE("icons/obj16/int_type_obj.png"),
	JAVASCRIPT("icons/obj16/javascript.png"),
	JOB_TYPE("icons/obj16/job_type_obj.png"),
	KEY_CONDITION("icons/obj16/key_cond_obj.png"),
	ERROR_FLOW_SOURCE("icons/obj16/ko_link_source_obj.png"),
	ERROR_FLOW_TARGET("icons/obj16/ko_link_target_obj.png"),
	LANDMARK_OVR("icons/ovr16/landmark_ovr.png"),
	LAYOUT_ATTRIBUTE("icons/obj16/layout_attr_obj.png"),
	LAYOUT_EVENT("icons/obj16/layout_event_obj.png"),
	LAYOUT_FIELD("icons/obj16/layout_field_obj.png"),
	SUBMIT_FLOWS("icons/obj16/layout_link_obj.png"),
	LINK_SOURCE("icons/obj16/link_source_obj.png"),
	LINK_TARGET("icons/obj16/link_target_obj.png"),
	LIST_TYPE("icons/obj16/list_type_obj.png"),
	LOCALE("icons/obj16/i18n_obj.png"),
	LOGIC("icons/obj16/logic_obj.png"),
	MODULE_TYPE("icons/obj16/operation_module_type_obj.png"),
	MULTI_ERROR_FLOWS("icons/obj16/multi_ko_links_obj.png"),
	MULTI_SUCCESS_FLOWS("icons/obj16/multi_ok_links_obj.png"),
	NATIVE_PLUGINS_FOLDER("icons/obj16/native_plugins_folder.png"),
	NATIVE_PLUGIN_RESOURCE("icons/obj16/native_plugin_resource.png"),	
	NATIVE_PLUGINS_OVR("icons/ovr16/native_plugin.png"),
	NEW_UNITS_WIZARD("icons/ctool16/newunits_wiz.png"),
	NO_ICON("icons/obj16/no_icon_obj.png"),
	SUCCESS_FLOW_SOURCE("icons/obj16/ok_link_source_obj.png"),
	SUCCESS_FLOW_TARGET("icons/obj16/ok_link_target_obj.png"),
	ORDERING_TYPE("icons/obj16/ordering_type_obj.png"),
	OUTPUT_DESCRIPTION("icons/obj16/output_descr_obj.png"),
	OUTPUT_PARAMS("icons/obj16/output_params_obj.png"),
	PASSWORD_TYPE("icons/obj16/pwd_type_obj.png"),
	PROTECTED_OVR("icons/ovr16/protected_ovr.png"),
	ROLES_TYPE("icons/obj16/roles_obj.png"),
	SCRIPT("icons/obj16/script_obj.png"),
	SELECTION_EXPRESSION_TYPE("icons/obj16/selection_expression_type_obj.png"),
	SERVICE_DATA_PROVIDER("icons/obj16/service_data_provider_obj.png"),
	SERVICE_DATA_PROVIDERS_TYPE("icons/obj16/serv_data_provs_type_obj.png"),
	SERVICE_VIEW("icons/obj16/serv_view_obj.png"),
	SITE_VIEW("icons/obj16/site_view_obj.png"),
	SITE_VIEW_TYPE("icons/obj16/site_view_type_obj.png"),
	SLOT_LABEL_OVR("icons/ovr16/slot_label_ovr.png"),
	SLOT_OUTPUT_OVR("icons/ovr16/slot_output_ovr.png"),
	SMTP_SERVER_TYPE("icons/obj16/smtp_server_obj.png"),
	SORT_ATTRIBUTES_TYPE("icons/obj16/sort_atts_obj.png"),
	STORE_PROCEDURE_TYPE("icons/obj16/store_proc_type_obj.png"),
	STRING_TYPE("icons/obj16/str_type_obj.png"),
	STYLE_OVR("icons/ovr16/style_ovr.png"),
	SUB_COMPONENT("icons/obj16/sub_unit_obj.png"),
	SUB_COMPONENT_REF("icons/obj16/sub_unit_ref_obj.png"),
	SUB_EVENT("icons/obj16/sub_event_obj.png"),
	SUB_EVENT_REF("icons/obj16/sub_event_ref_obj.png"),
	TEXT_TYPE("icons/obj16/text_type_obj.png"),
	TYPE_TYPE("icons/obj16/type_type_obj.png"),
	COMPONENT("icons/obj16/unit_obj.png"),
	EVENT("icons/obj16/event_obj.png"),
	COMPONENTS("icons/obj16/units_obj.png"),
	COMPONENTS_OVR("icons/ovr16/units_ovr.png"),
	COMPONENTS_PLUGIN("icons/obj16/units_plugin_obj.png"),
	COMPONENTS_PROJECT("icons/obj16/units_prj_obj.png"),
	UNKNOWN_SERVICE_DATA_PROVIDER("icons/obj16/unknown_service_data_provider_obj.png"),
	UNKNOWN_SUB_COMPONENT("icons/obj16/unknown_sub_unit_obj.png"),
	UNKNOWN_SUB_EVENT("icons/obj16/unknown_sub_event_obj.png"),
	UNKNOWN_TYPE("icons/obj16/unknown_type_obj.png"),
	UNKNOWN_COMPONENT("icons/obj16/unknown_unit_obj.png"),
	UNKNOWN_COMPONENT_32("icons/obj16/unknown_unit_32_obj.png"),
	UNKNOWN_EVENT_SMALL("icons/obj16/unknown_event_small_obj.png"),
	UNKNOWN_EVENT_BIG("icons/obj16/unknown_event_big_obj.png"),
	VIS_COND_OVR("icons/ovr16/vis_cond_ovr.png"),
	VRULES_OVR("icons/ovr16/vrules_ovr.png"),
	WEB_SERVICE_OPERATION_TYPE("icons/obj16/web_serv_op_obj.png"),
	WEB_SERVICE_PROVIDER_TYPE("icons/obj16/web_serv_prov_obj.png"),
	XSD_ELEMENT_PROPERTY("icons/obj16/xsd_element_obj.png"),
	XSD_PROVIDER_PROPERTY("icons/obj16/xsd_provider_obj.png"),
	XSD_TYPE("icons/obj16/xsd_type_obj.png"),
	EMPTY_CATCHING_EVENT_SMALL("icons/obj16/empty_catching_event_obj.png"),
	/**
	 * EMPTY_CATCHING_EVENT_BIG is the only constant whose path is under icons/obj30; every other
	 * constant uses an obj16, ovr16, wizban or ctool16 folder.
	 */
	EMPTY_CATCHING_EVENT_BIG("icons/obj30/empty_catching_event_obj.png");
	
	
	
	/**
	 * Holds the registry shared by every constant. It stays null until getImageRegistry first
	 * runs, and each image or descriptor getter calls that method, so the first such call creates
	 * it.
	 */
	private static ImageRegistry IMAGE_REGISTRY;
	
	/**
	 * Set only by the String constructor. Every constant above uses that constructor, so this
	 * field is non-null and checked non-empty for each of them.
	 */
	private String path;
	/**
	 * Set only by the builder constructor. No constant above uses that constructor, so this field
	 * is null for every constant shown.
	 */
	private IMFCustomImageDescriptorBuilder customImageDescriptorBuilder;
	
	/**
	 * A null or empty path makes checkArgument throw IllegalArgumentException while the enum class
	 * initializes. The JVM then reports this as ExceptionInInitializerError, and the whole enum
	 * becomes unusable.
	 */
	ComponentsImages(String path) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(path));
		this.path = path;
	}
	
	/**
	 * checkNotNull throws NullPointerException on a null builder, and otherwise returns the same
	 * builder, which is then stored.
	 */
	ComponentsImages(IMFCustomImageDescriptorBuilder customImageDescriptorBuilder) {
		this.customImageDescriptorBuilder = Preconditions.checkNotNull(customImageDescriptorBuilder);		
	}
	
	public String getPath() {
		return path;
	}
	
	public IMFCustomImageDescriptorBuilder getCustomImageDescriptorBuilder() {
		return customImageDescriptorBuilder;
	}
	
	/**
	 * The first call builds the registry from Displays.getDisplay(). Every later call returns that
	 * same instance, so images cached in it are shared by all constants.
	 */
	public static ImageRegistry getImageRegistry() {
		if(IMAGE_REGISTRY == null) {
			IMAGE_REGISTRY = new ImageRegistry(Displays.getDisplay());
		}
		return IMAGE_REGISTRY;
	}
	/**
	 * Returns the normal image for the resource.
	 * 
	 * @return Image
	 */
	public Image get() {
		// The false flag selects the normal variant. getDisabled makes the same call with true, so
		// both variants come from one registry and one constant.
		return MFImageProviders.getImage(getImageRegistry(), this, false);
	}

	/**
	 * Returns the disabled image for the resource.
	 * 
	 * @return Image
	 */
	public Image getDisabled() {
		return MFImageProviders.getImage(getImageRegistry(), this, true);
	}

	/**
	 * Returns the normal image descriptor for the resource.
	 * 
	 * @return ImageDescriptor
	 */
	@Override
	public ImageDescriptor getDescriptor() {
		return MFImageProviders.getImageDescriptor(getImageRegistry(), this, false);
	}

	/**
	 * Returns the disabled image descriptor for the resource.
	 * 
	 * @return ImageDescriptor
	 */
	public ImageDescriptor getDisabledDescriptor() {
		return MFImageProviders.getImageDescriptor(getImageRegistry(), this, true);
	}

	/**
	 * Returns the normal image for the resource overlayed with the supplied image
	 * overlays.
	 * 
	 * @return Image
	 */
	public Image get(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider) {
		// The overlay providers are passed in clockwise order starting at the top left: top-left,
		// top-right, bottom-right, bottom-left. The other overlay getters use the same order, so
		// swapping arguments moves overlays to other corners.
		return MFImageProviders.getImage(getImageRegistry(), this, topLeftOverlayProvider, topRightOverlayProvider,
				bottomRightOverlayProvider, bottomLeftOverlayProvider, false);
	}

	/**
	 * Returns the disabled image for the resource overlayed with the supplied
	 * image overlays.
	 * 
	 * @return Image
	 */
	public Image getDisabled(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider) {
		return MFImageProviders.getImage(getImageRegistry(), this, topLeftOverlayProvider, topRightOverlayProvider,
				bottomRightOverlayProvider, bottomLeftOverlayProvider, true);
	}

	/**
	 * Returns the normal image descriptor for the resource overlayed with the
	 * supplied image overlays.
	 * 
	 * @return ImageDescriptor
	 */
	public ImageDescriptor getDescriptor(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider) {
		return MFImageProviders.getImageDescriptor(getImageRegistry(), this, topLeftOverlayProvider,
				topRightOverlayProvider, bottomRightOverlayProvider, bottomLeftOverlayProvider, false);
	}

	/**
	 * Returns the disabled image descriptor for the resource overlayed with the
	 * supplied image overlays.
	 * 
	 * @return ImageDescriptor
	 */
	public ImageDescriptor getDisabledDescriptor(IImageProvider topLeftOverlayProvider,
			IImageProvider topRightOverlayProvider, IImageProvider bottomRightOverlayProvider,
			IImageProvider bottomLeftOverlayProvider) {
		return MFImageProviders.getImageDescriptor(getImageRegistry(), this, topLeftOverlayProvider,
				topRightOverlayProvider, bottomRightOverlayProvider, bottomLeftOverlayProvider, true);
	}

	/**
	 * Looks up the top plugin type by name in the unit model of the given project type, searching
	 * the referenced projects too. A component type or an event type gives its own small icon. A
	 * null lookup fails both instanceof tests, as does any other kind of type, so both fall back
	 * to the UNKNOWN_COMPONENT image.
	 */
	public static final Image getByComponentTypeName(String componentTypeName, IProject[] referencedProjects, @Nonnull ComponentsProjectType componentsProjectType) {
		ITopPluginType<?, ?, ?> topPluginType = UnitsPlugin.getUnitModel(componentsProjectType).getTopPluginType(componentTypeName, referencedProjects);
		if(topPluginType instanceof IComponentType) {
			return ((IComponentType)topPluginType).getSmallIcon();
		} else if(topPluginType instanceof IEventType) {
			return ((IEventType)topPluginType).getSmallIcon();
		} else {
			return ComponentsImages.UNKNOWN_COMPONENT.get();
		}
	}

	/**
	 * Follows the same lookup as getByComponentTypeName but returns descriptors. The fallback
	 * branch returns UNKNOWN_COMPONENT's descriptor, so that branch never returns null.
	 */
	public static final ImageDescriptor getDescriptorByComponentTypeName(String componentTypeName, IProject[] referencedProjects, @Nonnull ComponentsProjectType componentsProjectType) {
		ITopPluginType<?, ?, ?> topPluginType = UnitsPlugin.getUnitModel(componentsProjectType).getTopPluginType(componentTypeName, referencedProjects);
		if(topPluginType instanceof IComponentType) {
			return ((IComponentType)topPluginType).getSmallIconDescriptor();
		} else if(topPluginType instanceof IEventType) {
			return ((IEventType)topPluginType).getSmallIconDescriptor();
		} else {			
			return ComponentsImages.UNKNOWN_COMPONENT.getDescriptor();
		}
	}

	public static final Image getByNamePath(String namePath, IProject[] referencedProjects, @Nonnull ComponentsProjectType componentsProjectType) {
		// defaultString turns a null path into an empty string, so split returns an empty array
		// instead of null. Commons split also drops empty tokens, so "A//B/" becomes ["A", "B"].
		String[] names = StringUtils.split(StringUtils.defaultString(namePath), '/');
		// Paths with fewer than two segments return null. For example, null, "" and "A" all give
		// null, while "A/B" goes on to the lookup.
		if(names.length <= 1) {
			return null;
		}
		// Only the first segment picks the plugin type, and only the last segment names the image.
		// For "A/B/C", type "A" is looked up, "C" is passed to getImage, and "B" is never read.
		ITopPluginType<?,?,?> topPluginType = UnitsPlugin.getUnitModel(componentsProjectType).getTopPluginType(names[0], referencedProjects);
		// An unknown first segment returns null here. The type-name helpers above would return the
		// UNKNOWN_COMPONENT icon instead.
		if(topPluginType == null) {
			return null;
		}
		return topPluginType.getImage(names[names.length - 1]);
	}

	/**
	 * Splits and checks the path exactly as getByNamePath does, but asks the plugin type for a
	 * descriptor. It returns null for a path with fewer than two segments or an unknown first
	 * segment.
	 */
	public static final ImageDescriptor getDescriptorByNamePath(String namePath, IProject[] referencedProjects, @Nonnull ComponentsProjectType componentsProjectType) {
		String[] names = StringUtils.split(StringUtils.defaultString(namePath), '/');
		if(names.length <= 1) {
			return null;
		}
		ITopPluginType<?,?,?> topPluginType = UnitsPlugin.getUnitModel(componentsProjectType).getTopPluginType(names[0], referencedProjects);
		if(topPluginType == null) {
			return null;
		}
		return topPluginType.getImageDescriptor(names[names.length - 1]);
	}
}
