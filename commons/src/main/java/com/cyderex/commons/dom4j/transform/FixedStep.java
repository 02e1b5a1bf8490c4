/*
 * A named list of rules, copied at creation into an immutable list that keeps their order.
 */
package com.cyderex.commons.dom4j.transform;

import java.util.List;

import com.google.common.collect.ImmutableList;

public final class FixedStep implements Step {

	private final String name;

	private final List<Rule> rules;

	private FixedStep(String name, List<Rule> rules) {
		this.name = name;
		this.rules = rules;
	}

	public static FixedStep create(String name, Rule... rules) {
		// ImmutableList.copyOf throws NullPointerException on a null rule, and later changes to
		// the caller's array do not reach the step.
		return new FixedStep(name, ImmutableList.copyOf(rules));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<Rule> getRules() {
		return rules;
	}

	@Override
	public String toString() {
		return name;
	}
}
