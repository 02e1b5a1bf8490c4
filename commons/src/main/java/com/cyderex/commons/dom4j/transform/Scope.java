package com.cyderex.commons.dom4j.transform;

/** Where a declared token is visible: in its own document, or in all documents transformed together. */
public enum Scope {
	DOCUMENT, UNIVERSE
}
