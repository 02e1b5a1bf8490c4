package com.cyderex.commons.transform.groovy;

import java.io.File;
import java.util.Map;

import org.dom4j.Element;

/**
 * Provides the custom tags of templates, by namespace prefix: a tag "prefix:Name" is expanded by
 * evaluating the namespace's start tag template before its body and its end tag template after
 * it.
 */
public interface IGroovyTagProvider {

	boolean isProvidedTagNamespace(String namespace);

	/** The template evaluated where a tag of the namespace opens. */
	File getStartTagFile(String namespace);

	/** The template evaluated where a tag of the namespace closes; null when there is none. */
	File getEndTagFile(String namespace);

	/** The configuration of the namespace's tags, or null. */
	Element getConfig(String namespace);

	/** Adds the variables the tag templates need. */
	void initExpandVars(Map<String, Object> vars);
}
