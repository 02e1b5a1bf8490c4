package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.Position;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * A piece of a parsed template: literal text, a script block, an expression, or a custom tag
 * with its attributes and body.
 */
public final class GroovyTemplateNode {

	public enum Kind {
		TEXT, SCRIPT, EXPRESSION, TAG
	}

	private final Kind kind;
	private final String text;
	private final Position position;
	private final String prefix;
	private final String name;
	private final Map<String, String> attributes;
	private final List<GroovyTemplateNode> children;
	private final Position endPosition;
	private final Map<String, Position> valuePositions;

	private GroovyTemplateNode(Kind kind, String text, Position position, String prefix, String name,
			Map<String, String> attributes, List<GroovyTemplateNode> children, Position endPosition,
			Map<String, Position> valuePositions) {
		this.kind = kind;
		this.text = text;
		this.position = position;
		this.prefix = prefix;
		this.name = name;
		this.attributes = attributes;
		this.children = children;
		this.endPosition = endPosition;
		this.valuePositions = valuePositions;
	}

	public static GroovyTemplateNode text(String text, Position position) {
		return new GroovyTemplateNode(Kind.TEXT, text, position, null, null, ImmutableMap.<String, String> of(),
				ImmutableList.<GroovyTemplateNode> of(), null,
				ImmutableMap.<String, Position> of());
	}

	public static GroovyTemplateNode script(String code, Position position) {
		return new GroovyTemplateNode(Kind.SCRIPT, code, position, null, null, ImmutableMap.<String, String> of(),
				ImmutableList.<GroovyTemplateNode> of(), null,
				ImmutableMap.<String, Position> of());
	}

	public static GroovyTemplateNode expression(String code, Position position) {
		return new GroovyTemplateNode(Kind.EXPRESSION, code, position, null, null,
				ImmutableMap.<String, String> of(), ImmutableList.<GroovyTemplateNode> of(), null,
				ImmutableMap.<String, Position> of());
	}

	public static GroovyTemplateNode tag(String prefix, String name, Map<String, String> attributes,
			Map<String, Position> valuePositions, List<GroovyTemplateNode> children, Position position,
			Position endPosition) {
		return new GroovyTemplateNode(Kind.TAG, null, position, prefix, name, ImmutableMap.copyOf(attributes),
				ImmutableList.copyOf(children), endPosition, ImmutableMap.copyOf(valuePositions));
	}

	public Kind getKind() {
		return kind;
	}

	/** The literal text, or the Groovy code of a script or expression. */
	public String getText() {
		return text;
	}

	public Position getPosition() {
		return position;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public List<GroovyTemplateNode> getChildren() {
		return children;
	}

	/** Where the end tag of a tag written with a body is, or null. */
	public Position getEndPosition() {
		return endPosition;
	}

	/** Where the value of the named attribute starts, inside its quotes, or null. */
	public Position getValuePosition(String attributeName) {
		return valuePositions.get(attributeName);
	}
}
