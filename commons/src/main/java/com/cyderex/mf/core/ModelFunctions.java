package com.cyderex.mf.core;

import com.google.common.base.Function;

/**
 * Functions on model elements.
 */
public final class ModelFunctions {

	private ModelFunctions() {
	}

	/** The public type of a model element (the class of any other object). */
	public static Function<Object, Class<?>> publicTypeFunction() {
		return new Function<Object, Class<?>>() {
			public Class<?> apply(Object input) {
				if (input instanceof IModelElement) {
					return ((IModelElement) input).getPublicType();
				}
				return input != null ? input.getClass() : null;
			}
		};
	}
}
