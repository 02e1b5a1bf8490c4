package com.cyderex.commons.mf.ui.validation;

import java.io.Serializable;

/**
 * A repair of a problem, applied to elements of type E. Fixes are serialized into the problem
 * markers, so they must be serializable.
 */
public interface IFix<E> extends Serializable {

	String getDescription();

	Class<E> getElementType();

	void apply(IFixContext<E> fixContext);

	/** This fix seen as a fix of elements of type, which must be a supertype of its element type. */
	<T> IFix<T> getAdaptedFix(Class<T> type);
}
