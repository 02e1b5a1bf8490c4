package com.cyderex.commons.mf.ui.validation;

/**
 * What a fix works on: the element and the fix factory.
 */
public interface IFixContext<E> {

	E getElement();

	IFixFactory getFixFactory();

	/** The same context on another element. */
	IFixContext<E> withElement(E replacementElement);
}
