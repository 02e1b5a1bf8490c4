package com.cyderex.commons.mf.ui.validation;

import org.dom4j.Element;

/**
 * What a check sees of one run: the element checked, where problems go and the fix factory.
 */
public interface ICheckContext<E extends Element> {

	E getElement();

	/** Reports a problem of the element checked. */
	void addProblem(IProblemInfo<E> problemInfo);

	/** Reports a problem located at targetElement. */
	void addProblem(Object targetElement, IProblemInfo<E> problemInfo);

	IFixFactory getFixFactory();
}
