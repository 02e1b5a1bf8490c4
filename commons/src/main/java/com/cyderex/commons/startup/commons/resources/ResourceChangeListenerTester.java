/*
 * Formats resource change events, delta kinds and delta flag bits as readable text for tracing.
 * printOut writes one line per event to the given stream, and the kind and flag helpers turn delta
 * values into names. Unknown event types and kinds fall back to their decimal value.
 */
package com.cyderex.commons.startup.commons.resources;

import java.io.PrintStream;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;

/** Prints resource change events and deltas for tracing. */
public final class ResourceChangeListenerTester {

	/**
	 * FLAGS and FLAG_NAMES are parallel arrays: the name at each index belongs to the bit at the
	 * same index, so both must change together and keep equal lengths.
	 */
	private static final int[] FLAGS = { IResourceDelta.CONTENT, IResourceDelta.MOVED_FROM, IResourceDelta.MOVED_TO,
			IResourceDelta.COPIED_FROM, IResourceDelta.OPEN, IResourceDelta.TYPE, IResourceDelta.SYNC,
			IResourceDelta.MARKERS, IResourceDelta.REPLACED, IResourceDelta.DESCRIPTION, IResourceDelta.ENCODING,
			IResourceDelta.LOCAL_CHANGED, IResourceDelta.DERIVED_CHANGED };
	private static final String[] FLAG_NAMES = { "CONTENT", "MOVED_FROM", "MOVED_TO", "COPIED_FROM", "OPEN", "TYPE",
			"SYNC", "MARKERS", "REPLACED", "DESCRIPTION", "ENCODING", "LOCAL_CHANGED", "DERIVED_CHANGED" };

	private ResourceChangeListenerTester() {
	}

	/** One line for the event: the title (default "Resource change"), its type and its source. */
	public static void printOut(IResourceChangeEvent event, String title, PrintStream out) {
		// The resource part is appended only when the event carries a resource, for example for
		// PRE_CLOSE or PRE_DELETE of a project.
		out.println((title == null ? "Resource change" : title) + ": " + type2String(event.getType()) + " from "
				+ event.getSource() + (event.getResource() != null ? " on " + event.getResource() : ""));
	}

	private static String type2String(int type) {
		switch (type) {
		case IResourceChangeEvent.POST_CHANGE:
			return "POST_CHANGE";
		case IResourceChangeEvent.PRE_BUILD:
			return "PRE_BUILD";
		case IResourceChangeEvent.POST_BUILD:
			return "POST_BUILD";
		case IResourceChangeEvent.PRE_CLOSE:
			return "PRE_CLOSE";
		case IResourceChangeEvent.PRE_DELETE:
			return "PRE_DELETE";
		case IResourceChangeEvent.PRE_REFRESH:
			return "PRE_REFRESH";
		default:
			return Integer.toString(type);
		}
	}

	public static String kind2String(int kind) {
		switch (kind) {
		case IResourceDelta.ADDED:
			return "ADDED";
		case IResourceDelta.REMOVED:
			return "REMOVED";
		case IResourceDelta.CHANGED:
			return "CHANGED";
		case IResourceDelta.ADDED_PHANTOM:
			return "ADDED_PHANTOM";
		case IResourceDelta.REMOVED_PHANTOM:
			return "REMOVED_PHANTOM";
		default:
			return Integer.toString(kind);
		}
	}

	/** The names of the flags, joined by "|"; empty when none is known. */
	public static String flags2String(int flags) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < FLAGS.length; i++) {
			// Each known bit that is set adds its name, in array order, and unlisted bits are
			// ignored; CONTENT plus MARKERS plus an unknown bit gives "CONTENT|MARKERS".
			if ((flags & FLAGS[i]) != 0) {
				// A separator goes only between names, so a single flag has no leading or trailing
				// '|'.
				if (sb.length() > 0) {
					sb.append('|');
				}
				sb.append(FLAG_NAMES[i]);
			}
		}
		return sb.toString();
	}
}
