package com.cyderex.commons.mf.ui.validation;

import org.dom4j.Element;

/**
 * What a fix works on: the element and the fix factory.
 */
public interface IFixContext<E extends Element> {

	E getElement();

	IFixFactory getFixFactory();

	/** The same context on another element. */
	IFixContext<E> withElement(E replacementElement);
}
