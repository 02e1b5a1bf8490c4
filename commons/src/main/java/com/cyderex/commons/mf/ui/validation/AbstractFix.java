/*
 * Base fix that holds a description; adapting it returns the same instance cast to the requested
 * type, after a check that the types are related.
 */
package com.cyderex.commons.mf.ui.validation;

/**
 * Base of the fixes: a description and the adaptation to a supertype of the element type.
 */
public abstract class AbstractFix<E> implements IFix<E> {

	private static final long serialVersionUID = 1L;

	private final String description;

	protected AbstractFix(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> IFix<T> getAdaptedFix(Class<T> type) {
		// Object, supertypes and subtypes of the element type pass. For example, a fix of dom4j
		// Element adapts to Node, but adapting it to String throws.
		if (type != Object.class && !type.isAssignableFrom(getElementType()) && !getElementType().isAssignableFrom(type)) {
			throw new IllegalArgumentException("Fix " + this + " of " + getElementType() + " cannot apply to " + type);
		}
		return (IFix<T>) this;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + description + "]";
	}
}
