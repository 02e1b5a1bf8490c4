package com.cyderex.rtx.groovy;

import com.cyderex.commons.transform.groovy.IGroovyTagProvider;

import java.io.File;
import java.util.Map;

import org.dom4j.Element;

/**
 * Stand-in for the tag library of the web run time, which is not part of this program: it
 * provides no tag namespace, so templates that use run-time tags are checked as plain text.
 */
public class RuntimeGroovyTagProvider implements IGroovyTagProvider {

	public boolean isProvidedTagNamespace(String namespace) {
		return false;
	}

	public File getStartTagFile(String namespace) {
		return null;
	}

	public File getEndTagFile(String namespace) {
		return null;
	}

	public Element getConfig(String namespace) {
		return null;
	}

	public void initExpandVars(Map<String, Object> vars) {
	}
}
