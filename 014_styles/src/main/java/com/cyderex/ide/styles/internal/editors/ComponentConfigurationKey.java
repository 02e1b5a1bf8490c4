/*
 * Lists the five layout kinds a component configuration can hold. Each kind ties together an XML
 * attribute name, a display label, an icon key and an element layout type. isEnabledFor decides
 * per component type whether a kind applies. The declaration order matters, because
 * ComponentsHierarchyPart maps table columns 1 to 5 onto values() by index.
 */
package com.cyderex.ide.styles.internal.editors;

import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.units.core.IComponentType;

public enum ComponentConfigurationKey {
	
	COMPONENT_LAYOUT("componentLayout", "Component Layout", StylesImages.Key.UNIT_LAYOUT, IElementLayout.Type.COMPONENT),	
	FRAME_LAYOUT("frameLayout", "Frame Layout", StylesImages.Key.FRAME_LAYOUT, IElementLayout.Type.FRAME),
	EVENT_LAYOUT("eventLayout", "Event Layout", StylesImages.Key.EVENT_LAYOUT, IElementLayout.Type.EVENT),
	ATTRIBUTE_LAYOUT("attributeLayout", "Attribute Layout", StylesImages.Key.ATTRIBUTE_LAYOUT, IElementLayout.Type.ATTRIBUTE),
	FIELD_LAYOUT("fieldLayout", "Field Layout", StylesImages.Key.FIELD_LAYOUT, IElementLayout.Type.FIELD);

	private String attrName;
	private String label;
	private StylesImages.Key imageKey;
	private IElementLayout.Type type;

	ComponentConfigurationKey(String attrName, String label, StylesImages.Key imageKey, IElementLayout.Type type) {
		this.attrName = attrName;
		this.label = label;
		this.imageKey = imageKey;
		this.type = type;
	}

	public String getAttributeName() {
		return attrName;
	}
	
	public String getLabel() {
		return label;
	}
	
	public StylesImages.Key getImageKey() {
		return imageKey;
	}
	
	public IElementLayout.Type getLayoutType() {
		return type;
	}
	
	/**
	 * Event, attribute and field layouts depend on what the component type supports, so unitType
	 * must be non-null for those kinds. Component and frame layouts are enabled for every type.
	 */
	public static final boolean isEnabledFor(ComponentConfigurationKey unitConfKey, IComponentType unitType) {
		if (unitConfKey == EVENT_LAYOUT) {
			return unitType.supportsLayoutEvents();
		}
		if (unitConfKey == ATTRIBUTE_LAYOUT) {
			return unitType.supportsLayoutAttributes();
		}
		if (unitConfKey == FIELD_LAYOUT) {
			return unitType.supportsLayoutFields();
		}
		return true;
	}

}
