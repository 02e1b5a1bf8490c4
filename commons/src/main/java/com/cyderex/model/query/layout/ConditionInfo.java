package com.cyderex.model.query.layout;

import com.google.common.base.Optional;

import org.dom4j.Element;

/**
 * The layout condition in effect on an element, and the element that sets it.
 */
public class ConditionInfo {

	private final String conditionId;
	private final Element owner;

	public ConditionInfo(String conditionId, Element owner) {
		this.conditionId = conditionId;
		this.owner = owner;
	}

	public Optional<String> getConditionId() {
		return Optional.fromNullable(conditionId);
	}

	public Optional<Element> getOwner() {
		return Optional.fromNullable(owner);
	}
}
