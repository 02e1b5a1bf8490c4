/*
 * Formats a marker as one line of text for tracing.
 */
package com.cyderex.commons.eclipse.core.resources;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;

public final class Markers {

	private Markers() {
	}

	/** The marker's id, type, resource and attributes (sorted by name), for traces. */
	public static String toString(IMarker marker) throws CoreException {
		Map<String, Object> markerAttributes = marker.getAttributes();
		// Copying into a TreeMap sorts the attributes by name so the output is stable; a null
		// attribute map prints as {}.
		Map<String, Object> attributes = markerAttributes == null ? new TreeMap<String, Object>() : new TreeMap<String, Object>(markerAttributes);
		return "Marker[" + marker.getId() + ", " + marker.getType() + ", " + marker.getResource().getFullPath() + ", " + attributes + "]";
	}
}
