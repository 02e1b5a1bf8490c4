package com.cyderex.mf.core;

import com.google.common.base.Predicate;

/**
 * Predicates on model elements.
 */
public final class ModelPredicates {

	private ModelPredicates() {
	}

	/** Model elements whose public type is the given one. */
	public static Predicate<Object> isPublicType(final Class<? extends IModelElement> publicType) {
		return new Predicate<Object>() {
			public boolean apply(Object input) {
				return input instanceof IModelElement && ((IModelElement) input).getPublicType() == publicType;
			}
		};
	}
}
