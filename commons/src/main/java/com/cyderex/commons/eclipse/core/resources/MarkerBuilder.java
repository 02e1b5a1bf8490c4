/*
 * Collects marker attributes in insertion order through chained calls on one builder, then build
 * creates the marker and sets them all in a single setAttributes call. A name set twice keeps only
 * its last value, since the map replaces it.
 */
package com.cyderex.commons.eclipse.core.resources;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/** Creates a marker with its attributes set at once. */
public final class MarkerBuilder {

	private final IResource resource;

	private final String type;

	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	private MarkerBuilder(IResource resource, String type) {
		this.resource = resource;
		this.type = type;
	}

	public static MarkerBuilder on(IResource resource, String type) {
		return new MarkerBuilder(resource, type);
	}

	/** Sets an attribute: a String, Integer or Boolean (other values are stored as text). */
	public MarkerBuilder attribute(String name, Object value) {
		// Values other than String, Integer and Boolean are stored as their toString text, e.g. a
		// Long 5 becomes "5"; null passes through unchanged.
		attributes.put(name, value == null || value instanceof String || value instanceof Integer || value instanceof Boolean
				? value : value.toString());
		return this;
	}

	public MarkerBuilder attribute(String name, int value) {
		attributes.put(name, Integer.valueOf(value));
		return this;
	}

	public MarkerBuilder attribute(String name, boolean value) {
		attributes.put(name, Boolean.valueOf(value));
		return this;
	}

	public IMarker build() throws CoreException {
		IMarker marker = resource.createMarker(type);
		// Keys and values come from the same LinkedHashMap, so the two arrays line up index by
		// index.
		marker.setAttributes(attributes.keySet().toArray(new String[attributes.size()]), attributes.values().toArray());
		return marker;
	}
}
