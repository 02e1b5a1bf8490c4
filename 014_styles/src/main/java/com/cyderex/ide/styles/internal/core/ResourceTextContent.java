/*
 * Holds one JSP taglib directive of the form <%@ taglib prefix="P" uri="U" %> as its prefix, its
 * URI and the rendered text. The factory method parses the input. Each setter changes one part and
 * rebuilds the text. Equality and hashing go by the rendered text, so two instances with the same
 * prefix and URI are equal.
 */
package com.cyderex.ide.styles.internal.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.styles.StylesPlugin;

import javax.annotation.Nonnull;

public final class ResourceTextContent {

	/**
	 * Shared instance for empty input; its prefix, URI and text are all empty strings.
	 */
	public static final ResourceTextContent EMPTY = get("");

	private static final String PART_0 = "<%@ taglib prefix=\""; //$NON-NLS-1$

	private static final String PART_1 = "\" uri=\""; //$NON-NLS-1$

	private static final String PART_2 = "\" %>"; //$NON-NLS-1$
	private String fValue;
	private String fPrefix;
	private String fUri;

	/**
	 * Never returns null. Any failure while parsing, such as a missing prefix or closing quote, is
	 * logged against the plugin bundle and an empty instance is returned instead.
	 */
	@Nonnull
	public static ResourceTextContent get(String value) {
		try {
			return new ResourceTextContent(value);
		} catch (Throwable exception) {
			String errMsg = new StringBuilder("Error processing text content ") //$NON-NLS-1$
					.append(value).append(". Pattern ").append(PART_0).append("*MyPrefix*").append(PART_1).append("*MyURI*") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.append(PART_2).toString();
			Logs.logError(exception, errMsg, StylesPlugin.getDefault().getBundle());
			return new ResourceTextContent(""); //$NON-NLS-1$
		}
	}

	private ResourceTextContent(String value) {
		if (Strings.isNullOrEmpty(value)) {
			fValue = ""; //$NON-NLS-1$
			fPrefix = ""; //$NON-NLS-1$
			fUri = ""; //$NON-NLS-1$
		} else {
			// Leading and trailing whitespace is dropped, so input with trailing spaces still
			// parses. Whitespace inside the directive must match the three fixed parts exactly.
			value = value.trim();
			String remaining = value;
			int index;

			Preconditions.checkArgument(remaining.startsWith(PART_0));
			remaining = remaining.substring(PART_0.length());
			// Without a closing quote, indexOf gives -1 and substring throws, which the factory
			// method catches.
			index = remaining.indexOf('"');
			fPrefix = remaining.substring(0, index);
			// The rest keeps the closing quote, which is the first character PART_1 expects.
			remaining = remaining.substring(index);

			Preconditions.checkArgument(remaining.startsWith(PART_1));
			remaining = remaining.substring(PART_1.length());
			index = remaining.indexOf('"');
			fUri = remaining.substring(0, index);

			updateValue();

			// Round-trip check: the rebuilt text must equal the trimmed input, so extra spacing or
			// anything after the closing %> is rejected.
			Preconditions.checkArgument(value.equals(getValue()),
					"Invalid value:\n%s\ninstead of:\n%s", value, getValue()); //$NON-NLS-1$
		}
	}

	public String getPrefix() {
		return fPrefix;
	}

	/**
	 * Null becomes empty, and the text is rebuilt only when the prefix really changes; returns
	 * this so calls can be chained.
	 */
	public ResourceTextContent setPrefix(String prefix) {
		prefix = Strings.nullToEmpty(prefix);
		if (!prefix.equals(fPrefix)) {
			fPrefix = prefix;
			updateValue();
		}
		return this;
	}

	public String getUri() {
		return fUri;
	}

	public ResourceTextContent setUri(String uri) {
		uri = Strings.nullToEmpty(uri);
		if (!uri.equals(fUri)) {
			fUri = uri;
			updateValue();
		}
		return this;
	}

	private void updateValue() {
		fValue = new StringBuilder(PART_0).append(getPrefix()).append(PART_1)
				.append(getUri()).append(PART_2).toString();
	}

	@Override
	public int hashCode() {
		return fValue.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ResourceTextContent)) {
			return false;
		}
		return ((ResourceTextContent) obj).getValue().equals(getValue());
	}

	public String getValue() {
		return fValue;
	}

	@Override
	public String toString() {
		return getValue();
	}

	public static void main(String[] args) {
		System.out.println(get("<%@ taglib prefix=\"*MyPrefix*\" uri=\"*MyURI*\" %>  ")); //$NON-NLS-1$
	}

}
