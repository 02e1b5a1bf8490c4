package com.cyderex.commons.transform.groovy.convert.tree;

import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;

/**
 * An attribute of a template tag; a literal value is a constant expression, a Groovy code value
 * is the parsed expression.
 */
public final class TagAttribute {

	private final String name;
	private final Expression value;

	public TagAttribute(String name, Expression value) {
		this.name = name;
		this.value = value;
	}

	public TagAttribute(String name, String literal) {
		this(name, new ConstantExpression(literal));
	}

	public String getName() {
		return name;
	}

	public Expression getValue() {
		return value;
	}

	/** The value as written in a template. */
	public String getText() {
		return value instanceof ConstantExpression ? String.valueOf(((ConstantExpression) value).getValue()) : value
				.getText();
	}

	@Override
	public String toString() {
		return name + "=\"" + getText() + '"';
	}
}
