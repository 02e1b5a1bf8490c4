package com.cyderex.commons.mf;

import org.dom4j.Element;

/**
 * Writes every element except the temporary ones (the "temp" namespace prefix: data computed
 * while editing, never saved).
 */
public final class DefaultMFWriterFilter implements IMFWriterFilter {

	public static final DefaultMFWriterFilter INSTANCE = new DefaultMFWriterFilter();

	private DefaultMFWriterFilter() {
	}

	public boolean accept(Element elem) {
		return !"temp".equals(elem.getNamespacePrefix());
	}
}
