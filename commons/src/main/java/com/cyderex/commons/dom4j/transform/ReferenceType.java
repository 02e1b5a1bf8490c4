package com.cyderex.commons.dom4j.transform;

/**
 * How sure a node's references are: DEFINITE references must be declared (an undeclared one is
 * reported to the error handler); INDICATIVE ones are guesses among the available tokens.
 */
public enum ReferenceType {
	DEFINITE, INDICATIVE
}
