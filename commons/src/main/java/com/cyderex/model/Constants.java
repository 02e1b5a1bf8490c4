package com.cyderex.model;

import org.dom4j.Namespace;

/**
 * Namespaces of the XML model and the separator of path-like element ids.
 */
public final class Constants {

	public static final Namespace LAYOUT_NS = Namespace.get("layout", "http://www.cyderex.com/2006/WebML/Layout");

	public static final Namespace MAPPING_NS = Namespace.get("db", "http://www.cyderex.com/2006/WebML/Database");

	public static final Namespace TEMP_NS = Namespace.get("temp", "http://www.cyderex.com/2006/WebML/Temp");

	public static final Namespace GRAPH_NS = Namespace.get("gr", "http://www.cyderex.com/2006/WebML/Graph");

	public static final Namespace BPM_NS = Namespace.get("bpm", "http://www.cyderex.com/2009/WebML/BPM");

	public static final Namespace XSD_NS = Namespace.get("wrxsd", "http://www.cyderex.com/2012/WebML/WRXSD");

	/** Separates the parts of an id that is a path (project id, then the local id). */
	public static final String ID_SEPARATOR_PATH = "#";

	private Constants() {
	}
}
