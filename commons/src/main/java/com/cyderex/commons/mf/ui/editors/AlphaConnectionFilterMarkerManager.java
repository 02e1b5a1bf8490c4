package com.cyderex.commons.mf.ui.editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Keeps the connection filter values of a model file ("KEY=value" lines, one per diagram kind) in a marker on the
 * file, so that they survive closing the editor.
 */
public final class AlphaConnectionFilterMarkerManager {

	public static final String MARKER_TYPE = "com.cyderex.commons.mf.ui.alphaConnectionFilterMarker";

	private AlphaConnectionFilterMarkerManager() {
	}

	/** Replaces the file's filter values with the lines. */
	public static void saveMarker(IFile file, List<String> messages) {
		if (file == null || !file.exists()) {
			return;
		}
		try {
			file.deleteMarkers(MARKER_TYPE, false, IResource.DEPTH_ZERO);
			IMarker marker = file.createMarker(MARKER_TYPE);
			StringBuilder sb = new StringBuilder();
			for (String message : messages) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(message);
			}
			marker.setAttribute(IMarker.MESSAGE, sb.toString());
		} catch (CoreException e) {
			com.cyderex.commons.eclipse.core.runtime.Logs.logError(e,
					com.cyderex.commons.mf.ui.MFUIPlugin.getDefault().getBundle());
		}
	}

	/** The lines of the file's filter values (empty when none were saved). */
	public static List<String> loadMarker(IFile file) {
		List<String> lines = new ArrayList<String>();
		if (file == null || !file.exists()) {
			return lines;
		}
		try {
			IMarker[] markers = file.findMarkers(MARKER_TYPE, false, IResource.DEPTH_ZERO);
			if (markers.length > 0) {
				String message = markers[0].getAttribute(IMarker.MESSAGE, "");
				for (String line : message.split("\n")) {
					if (line.trim().length() > 0) {
						lines.add(line.trim());
					}
				}
			}
		} catch (CoreException e) {
			// no saved values
		}
		return lines;
	}

	/** The saved value of one key, or the default. */
	public static int getValue(IFile file, String key, int defaultValue) {
		for (String line : loadMarker(file)) {
			int eq = line.indexOf('=');
			if (eq > 0 && line.substring(0, eq).equals(key)) {
				try {
					return Integer.parseInt(line.substring(eq + 1).trim());
				} catch (NumberFormatException e) {
					return defaultValue;
				}
			}
		}
		return defaultValue;
	}

	/** Sets the value of one key, keeping the others. */
	public static void setValue(IFile file, String key, int value) {
		List<String> lines = loadMarker(file);
		List<String> result = new ArrayList<String>();
		boolean found = false;
		for (String line : lines) {
			if (line.startsWith(key + "=")) {
				result.add(key + "=" + value);
				found = true;
			} else {
				result.add(line);
			}
		}
		if (!found) {
			result.add(key + "=" + value);
		}
		saveMarker(file, result);
	}
}
