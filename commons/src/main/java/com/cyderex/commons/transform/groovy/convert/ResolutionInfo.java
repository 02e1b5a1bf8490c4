package com.cyderex.commons.transform.groovy.convert;

import com.cyderex.commons.transform.groovy.convert.tree.Tag;
import com.google.common.base.Optional;

import org.codehaus.groovy.ast.expr.Expression;

/**
 * A way to resolve an issue: the code (text, expression or tag) that replaces the code at issue,
 * and what it does.
 */
public final class ResolutionInfo {

	private final Object replacement;
	private final String description;

	private ResolutionInfo(Object replacement, String description) {
		this.replacement = replacement;
		this.description = description;
	}

	public static ResolutionInfo create(String replacement) {
		return new ResolutionInfo(replacement, null);
	}

	public static ResolutionInfo create(String replacement, String description) {
		return new ResolutionInfo(replacement, description);
	}

	public static ResolutionInfo create(Expression replacement) {
		return new ResolutionInfo(replacement, null);
	}

	public static ResolutionInfo create(Expression replacement, String description) {
		return new ResolutionInfo(replacement, description);
	}

	public static ResolutionInfo create(Tag replacement) {
		return new ResolutionInfo(replacement, null);
	}

	public static ResolutionInfo create(Tag replacement, String description) {
		return new ResolutionInfo(replacement, description);
	}

	/** A String, an Expression or a Tag. */
	public Object getReplacement() {
		return replacement;
	}

	/** The replacement as code text. */
	public String getReplacementText() {
		if (replacement instanceof Expression) {
			return ((Expression) replacement).getText();
		}
		return replacement.toString();
	}

	public Optional<String> getDescription() {
		return Optional.fromNullable(description);
	}
}
