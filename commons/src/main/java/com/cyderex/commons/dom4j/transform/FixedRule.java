/*
 * Pairs a node filter with the transformation to apply to the nodes that filter matches, and both
 * are fixed at creation.
 */
package com.cyderex.commons.dom4j.transform;

import org.dom4j.NodeFilter;

import com.google.common.base.Preconditions;

public final class FixedRule implements Rule {

	private final NodeFilter filter;

	private final NodeTransformation transformation;

	private FixedRule(NodeFilter filter, NodeTransformation transformation) {
		// Null fails at once with NullPointerException, so getFilter and getTransformation never
		// return null.
		this.filter = Preconditions.checkNotNull(filter);
		this.transformation = Preconditions.checkNotNull(transformation);
	}

	public static FixedRule create(NodeFilter filter, NodeTransformation transformation) {
		return new FixedRule(filter, transformation);
	}

	@Override
	public NodeFilter getFilter() {
		return filter;
	}

	@Override
	public NodeTransformation getTransformation() {
		return transformation;
	}

	@Override
	public String toString() {
		// Prints the filter's own text, e.g. "element(x) -> MyTransformation"; an anonymous
		// transformation class has an empty simple name.
		return filter + " -> " + transformation.getClass().getSimpleName();
	}
}
