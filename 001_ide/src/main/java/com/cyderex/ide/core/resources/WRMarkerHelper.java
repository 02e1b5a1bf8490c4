/*
 * Shared string constants for problem markers: marker type id, resolution prefix and attribute
 * key.
 */
package com.cyderex.ide.core.resources;

/**
 * Marker constants for CydeRex problems
 */
public interface WRMarkerHelper {

	static final String WR_PROBLEM = "com.cyderex.ide.core.problem";
	
	static final String WR_RESOLUTION_PREFIX = "wrresolution.";

	static final String KEY = "key";
}
