/*
 * Enumerates the layout slots a unit can configure, pairing each with an attribute name, display
 * label, image key and element layout type. isEnabledFor tells which slots apply to a given unit
 * type. Link, attribute and field layouts depend on that unit type's support flags, while unit and
 * frame layouts are always enabled.
 */
package com.cyderex.ide.styles.internal.editors;

import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.units.core.IUnitType;

public enum UnitConfigurationKey {
	UNIT_LAYOUT("unitLayout", "Unit Layout", StylesImages.Key.UNIT_LAYOUT, IElementLayout.Type.UNIT), 
	FRAME_LAYOUT("frameLayout", "Frame Layout", StylesImages.Key.FRAME_LAYOUT, IElementLayout.Type.FRAME), 
	LINK_LAYOUT("linkLayout", "Link Layout", StylesImages.Key.LINK_LAYOUT, IElementLayout.Type.LINK), 
	ATTRIBUTE_LAYOUT("attributeLayout", "Attribute Layout", StylesImages.Key.ATTRIBUTE_LAYOUT, IElementLayout.Type.ATTRIBUTE), 
	FIELD_LAYOUT("fieldLayout", "Field Layout", StylesImages.Key.FIELD_LAYOUT, IElementLayout.Type.FIELD);

	private String attrName;
	private String label;
	private StylesImages.Key imageKey;
	private IElementLayout.Type type;

	private UnitConfigurationKey(String attrName, String label, StylesImages.Key imageKey, IElementLayout.Type type) {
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

	public IElementLayout.Type getType() {
		return type;
	}
	
	/**
	 * Any key other than the three tested falls through to true, including UNIT_LAYOUT and
	 * FRAME_LAYOUT. unitType is only dereferenced for those three.
	 */
	public static final boolean isEnabledFor(UnitConfigurationKey uck, IUnitType unitType) {
		if (uck == LINK_LAYOUT) {
			return unitType.supportsLayoutLinks();
		} else if (uck == ATTRIBUTE_LAYOUT) {
			return unitType.supportsLayoutAttributes();
		} else if (uck == FIELD_LAYOUT) {
			return unitType.supportsLayoutFields();
		}
		return true;
	}

}
