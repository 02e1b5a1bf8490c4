package com.cyderex.commons.transform.groovy.convert.tree;

import com.cyderex.commons.transform.Span;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A custom tag of a template: prefix, name, attributes and body (text, nested tags and
 * expressions). A tag without body is written standalone.
 */
public final class Tag {

	private final String prefix;
	private final String name;
	private final List<TagAttribute> attributes;
	private final List<Object> body;
	private final Span span;

	public Tag(String prefix, String name, List<TagAttribute> attributes, List<Object> body) {
		this(prefix, name, attributes, body, null);
	}

	public Tag(String prefix, String name, List<TagAttribute> attributes, List<Object> body, Span span) {
		this.prefix = prefix;
		this.name = name;
		this.attributes = ImmutableList.copyOf(attributes);
		this.body = body == null ? null : ImmutableList.copyOf(body);
		this.span = span;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getName() {
		return name;
	}

	public List<TagAttribute> getAttributes() {
		return attributes;
	}

	public Optional<TagAttribute> getAttribute(String attributeName) {
		for (TagAttribute attribute : attributes) {
			if (attribute.getName().equals(attributeName)) {
				return Optional.of(attribute);
			}
		}
		return Optional.absent();
	}

	/** The body, or null for a standalone tag. */
	public List<Object> getBody() {
		return body;
	}

	/** Where the tag's start (or standalone tag) is in the template, when known. */
	public Span getSpan() {
		return span;
	}

	/** The start tag (or standalone tag) as written in a template. */
	public String toStartText() {
		StringBuilder s = new StringBuilder("<").append(prefix).append(':').append(name);
		for (TagAttribute attribute : attributes) {
			s.append(' ').append(attribute);
		}
		return s.append(body == null ? "/>" : ">").toString();
	}

	public String toEndText() {
		return "</" + prefix + ':' + name + '>';
	}

	@Override
	public String toString() {
		return toStartText();
	}
}
