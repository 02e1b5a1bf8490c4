/*
 * Icons of the validation rule UI, each constant holding a path inside the bundle named by
 * PLUGIN_ID. Every image comes from one ImageRegistry, created on first use for the display from
 * Displays and kept in a static field. Each getter first registers the wanted variant (plain,
 * disabled, or with corner overlays) through Images.register, which returns the registry key, and
 * then reads the image or descriptor under that key. A file that cannot be found is replaced by
 * the missing-image descriptor.
 */
package com.cyderex.ide.components.ui.graphics;

import com.cyderex.commons.eclipse.ui.graphics.IImageProvider;
import com.cyderex.commons.eclipse.ui.graphics.Images;
import com.cyderex.commons.eclipse.ui.widgets.Displays;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Icons of the validation-rule UI, as paths in this bundle. One constant per public type of the
 * validation meta-model (simple name without the leading "I", upper underscore form), plus the
 * project and rule kinds. Images are kept in one registry for the session.
 */
public enum ValidationImage implements IImageProvider {
	ASSOCIATION_ROLE_CHAIN_PROPERTY("icons/obj16/association_role_chain_property_obj.png"),
	ASSOCIATION_ROLE_CONDITION("icons/obj16/association_role_condition_obj.png"),
	ATTRIBUTES_CONDITION("icons/obj16/attributes_condition_obj.png"),
	ATTRIBUTES_PROPERTY("icons/obj16/attributes_property_obj.png"),
	ATTRIBUTE_PROPERTY("icons/obj16/attribute_property_obj.png"),
	BOOLEAN_PROPERTY("icons/obj16/boolean_property_obj.png"),
	COMPANION_PROPERTY("icons/obj16/companion_property_obj.png"),
	COMPONENTS_PROJECT("icons/obj16/components_project_obj.png"),
	CONDITIONAL_EXPRESSION("icons/obj16/conditional_expression_obj.png"),
	DATABASE_PROPERTY("icons/obj16/database_property_obj.png"),
	DESCRIPTION("icons/obj16/description_obj.png"),
	DOMAIN_CLASS_PROPERTY("icons/obj16/domain_class_property_obj.png"),
	ENABLED_CONDITION("icons/obj16/enabled_condition_obj.png"),
	ENTITY_PROPERTY("icons/obj16/entity_property_obj.png"),
	ENUM_ITEM("icons/obj16/enum_item_obj.png"),
	ENUM_PROPERTY("icons/obj16/enum_property_obj.png"),
	FIELD_PROPERTY("icons/obj16/field_property_obj.png"),
	FILE_PROPERTY("icons/obj16/file_property_obj.png"),
	FLOAT_PROPERTY("icons/obj16/float_property_obj.png"),
	INPUT_DESCRIPTION("icons/obj16/input_description_obj.png"),
	INTEGER_PROPERTY("icons/obj16/integer_property_obj.png"),
	KEY_CONDITION("icons/obj16/key_condition_obj.png"),
	LIST_PROPERTY("icons/obj16/list_property_obj.png"),
	MOBILE_VALIDATION_RULE("icons/obj16/mobile_validation_rule_obj.png"),
	ORDERING_PROPERTY("icons/obj16/ordering_property_obj.png"),
	PROPOSALS_SCRIPT("icons/obj16/proposals_script_obj.png"),
	RELATIONSHIP_ROLE_CHAIN_PROPERTY("icons/obj16/relationship_role_chain_property_obj.png"),
	RELATIONSHIP_ROLE_CONDITION("icons/obj16/relationship_role_condition_obj.png"),
	SELECTION_EXPRESSION_PROPERTY("icons/obj16/selection_expression_property_obj.png"),
	SELECTOR("icons/obj16/selector_obj.png"),
	STORED_PROCEDURE_PROPERTY("icons/obj16/stored_procedure_property_obj.png"),
	STRING_PROPERTY("icons/obj16/string_property_obj.png"),
	SUB_ELEMENT("icons/obj16/sub_element_obj.png"),
	SUB_ELEMENT_REFERENCE("icons/obj16/sub_element_reference_obj.png"),
	TEXT_PROPERTY("icons/obj16/text_property_obj.png"),
	UNKNOWN_VALIDATION_RULE("icons/obj16/unknown_validation_rule_obj.png"),
	VALIDATION_CONTAINER("icons/obj16/validation_container_obj.png"),
	VALIDATION_ELEMENT("icons/obj16/validation_element_obj.png"),
	VALIDATION_LINKS_PROPERTY("icons/obj16/validation_links_property_obj.png"),
	VALIDATION_PROPERTY("icons/obj16/validation_property_obj.png"),
	VALIDATION_RULE("icons/obj16/validation_rule_obj.png"),
	XSD_PROVIDER_PROPERTY("icons/obj16/xsd_provider_property_obj.png"),
	XSD_TYPE_PROPERTY("icons/obj16/xsd_type_property_obj.png");

	/**
	 * Bundle the icon paths are resolved in; the files must be part of it.
	 */
	private static final String PLUGIN_ID = "com.cyderex.ide.components.ui";

	/**
	 * Shared by all constants; null until getRegistry first runs.
	 */
	private static ImageRegistry registry;

	private final String path;

	ValidationImage(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Synchronized, so concurrent first calls still create a single registry.
	 */
	private static synchronized ImageRegistry getRegistry() {
		if (registry == null) {
			registry = new ImageRegistry(Displays.getDisplay());
		}
		return registry;
	}

	/** Registers this icon (with overlays, or disabled) once and returns its registry key. */
	private String register(boolean disabled, IImageProvider tl, IImageProvider tr, IImageProvider br,
			IImageProvider bl) {
		// newDescriptor is handed over as a supplier, not called here, leaving Images.register to
		// decide when the descriptor is made.
		return Images.register(getRegistry(), this, this::newDescriptor, disabled, tl, tr, br, bl);
	}

	private ImageDescriptor newDescriptor() {
		// imageDescriptorFromPlugin yields null when the bundle or file is not found; the fallback
		// means newDescriptor never returns null.
		ImageDescriptor desc = AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
		return desc != null ? desc : ImageDescriptor.getMissingImageDescriptor();
	}

	public Image get() {
		// Plain variant: not disabled and no overlays. Images in an ImageRegistry belong to the
		// registry, so callers must not dispose them.
		return getRegistry().get(register(false, null, null, null, null));
	}

	public ImageDescriptor getDescriptor() {
		return getRegistry().getDescriptor(register(false, null, null, null, null));
	}

	public ImageDescriptor getDisabledDescriptor() {
		// The disabled variant is registered apart and has its own key.
		return getRegistry().getDescriptor(register(true, null, null, null, null));
	}

	/**
	 * Corners are passed clockwise from top-left, the same order as register's parameters.
	 */
	public Image get(IImageProvider topLeft, IImageProvider topRight, IImageProvider bottomRight,
			IImageProvider bottomLeft) {
		return getRegistry().get(register(false, topLeft, topRight, bottomRight, bottomLeft));
	}

	public ImageDescriptor getDescriptor(IImageProvider topLeft, IImageProvider topRight,
			IImageProvider bottomRight, IImageProvider bottomLeft) {
		return getRegistry().getDescriptor(register(false, topLeft, topRight, bottomRight, bottomLeft));
	}
}
