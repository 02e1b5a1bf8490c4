/*
 * Models a property built from a child element of a definition; the element name picks the
 * property Type through a name-to-Type map. The static build method decides which class, if any,
 * represents an element. KNOWN_ELEMENTS holds every Type element name except UNKNOWN's, and it
 * drives both build and the display string.
 */
package com.cyderex.ide.units.internal.core;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public class ComponentProperty extends AbstractPluginProperty<IComponentProperty.Type> implements
		IUnitProperty {

	ComponentProperty(Element elem, IPluginModel componentModel, IPluginPropertyHolder<?, ?, ?> parent) {
		super(elem, componentModel, parent);
	}

	@Override
	protected String computeAsString() {
		// Known property elements display their label; any other name is shown as the raw element
		// name.
		if (KNOWN_ELEMENTS.contains(getName())) {
			return getLabel();
		}
		return getName();
	}

	@Override
	protected Type computePropertyType(String name) {
		// Unknown names are logged and mapped to Type.UNKNOWN, so the method never returns null.
		Type propertyType = TYPES_BY_ELEMENT_NAMES.get(name);
		if (propertyType == null) {
			Logs.logError("Uknown type for " + name);
			return Type.UNKNOWN;
		}
		return propertyType;
	}

	static final void addValidationLinksProperty(Element elem) {
		if (elem == null) {
			Logs.logError("Missing element");
			return;
		}
		// The element name acts as a relative XPath, so only a direct child of that name counts; a
		// second call on the same element logs and adds nothing.
		if (elem.selectSingleNode(Type.VALIDATION_LINKS.getElementName()) != null) {
			Logs.logError(Type.VALIDATION_LINKS.getElementName() + " already added to:\n" + elem.asXML());
			return;
		}
		elem.addElement(Type.VALIDATION_LINKS.getElementName()).addAttribute("elementName", "VRValidationLink")
				.addAttribute("label", "Validation Flows");
	}

	public static boolean isKnown(String propertyName) {
		return KNOWN_ELEMENTS.contains(propertyName);
	}

	private static final Set<String> KNOWN_ELEMENTS = createKnownElements();

	private static final Set<String> createKnownElements() {
		Set<String> knownElems = Sets.newHashSet();
		for (Type type : IComponentProperty.Type.values()) {
			knownElems.add(type.getElementName());
		}
		knownElems.remove(Type.UNKNOWN.getElementName());
		return Collections.unmodifiableSet(knownElems);
	}

	/**
	 * If two Types shared an element name, the one later in values() order would win.
	 */
	public static final Map<String, Type> createTypeMap() {
		Type[] types = Type.values();
		Map<String, Type> typesByElementNames = Maps.newHashMap();
		for (Type type : types) {
			typesByElementNames.put(type.getElementName(), type);
		}
		return Collections.unmodifiableMap(typesByElementNames);
	}

	public static IComponentProperty build(Element childElem, IPluginModel pluginModel,
			IPluginPropertyHolder<?, ?, ?> parent) {
		String name = childElem.getName();
		// Checked before isKnown so that enum elements become ComponentEnumProperty, which carries
		// its items, rather than a plain property.
		if (Type.ENUM.getElementName().equals(name)) {
			return new ComponentEnumProperty(childElem, pluginModel, parent);
		} else if (isKnown(name)) {
			return new ComponentProperty(childElem, pluginModel, parent);
		} else {
			// A null result means the element is not a property of any known type.
			return null;
		}
	}
}
