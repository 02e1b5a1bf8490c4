/*
 * Represents one property of an event type, read from an XML element whose name selects its
 * IEventProperty.Type. The static build method acts as the factory, choosing the enum subclass,
 * the plain class or null from the element name. The set of known names drives both that choice
 * and the display string.
 */
package com.cyderex.ide.units.internal.core;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.units.core.IEventProperty;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public class EventProperty extends AbstractPluginProperty<IEventProperty.Type>
		implements IEventProperty {

	/**
	 * Every Type's element name except the UNKNOWN one.
	 */
	private static final Set<String> KNOWN_ELEMENTS = createKnownElements();

	EventProperty(Element elem, IPluginModel componentModel, IPluginPropertyHolder<?, ?, ?> parent) {
		super(elem, componentModel, parent);
	}

	@Override
	protected String computeAsString() {
		// Known property elements display their label; any other name is shown as it is.
		if (KNOWN_ELEMENTS.contains(getName())) {
			return getLabel();
		}
		return getName();
	}

	@Override
	protected IEventProperty.Type computePropertyType(String name) {
		IEventProperty.Type propertyType = IEventProperty.TYPES_BY_ELEMENT_NAMES
				.get(name);
		// Unrecognised names are logged and mapped to UNKNOWN, so callers never receive null.
		if (propertyType == null) {
			Logs.logError(new StringBuilder("Uknown type for ").append(name)
					.toString());
			return Type.UNKNOWN;
		}
		return propertyType;
	}

	public static boolean isKnown(String propertyName) {
		return KNOWN_ELEMENTS.contains(propertyName);
	}

	private static final Set<String> createKnownElements() {
		Set<String> knownElems = Sets.newHashSet();
		for (Type type : Type.values()) {
			knownElems.add(type.getElementName());
		}
		knownElems.remove(Type.UNKNOWN.getElementName());
		return Collections.unmodifiableSet(knownElems);
	}

	/**
	 * Unlike KNOWN_ELEMENTS, this map keeps the UNKNOWN entry as well.
	 */
	public static final Map<String, Type> createTypeMap() {
		Type[] types = Type.values();
		Map<String, Type> typesByElementNames = Maps.newHashMap();
		for (Type type : types) {
			typesByElementNames.put(type.getElementName(), type);
		}
		return Collections.unmodifiableMap(typesByElementNames);
	}

	public static IEventProperty build(Element childElem,
			IPluginModel pluginModel,
			IPluginPropertyHolder<?, ?, ?> parent) {
		String name = childElem.getName();
		// ENUM is tested first because its name is also in the known set and would otherwise get a
		// plain EventProperty.
		if (Type.ENUM.getElementName().equals(name)) {
			return new EventEnumProperty(childElem,
					pluginModel, parent);
		} else if (isKnown(name)) {
			return new EventProperty(childElem, pluginModel, parent);
		} else {
			return null;
		}
	}
}
