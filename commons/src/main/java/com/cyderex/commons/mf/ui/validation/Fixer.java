/*
 * Applies a fix to a collection of elements, giving each element its own context that carries the
 * shared fix factory. Through withElement, a fix such as a distributed one can run on other
 * elements with the same factory.
 */
package com.cyderex.commons.mf.ui.validation;

import java.util.Collection;

/**
 * Applies fixes to elements.
 */
public class Fixer<E> {

	private final IFixFactory fixFactory;

	public Fixer(IFixFactory fixFactory) {
		this.fixFactory = fixFactory;
	}

	public IFixFactory getFixFactory() {
		return fixFactory;
	}

	/** Applies fix to each element. */
	public void applyFix(IFix<E> fix, Collection<? extends E> elements) {
		for (E element : elements) {
			fix.apply(createFixContext(element));
		}
	}

	protected IFixContext<E> createFixContext(final E element) {
		return new IFixContext<E>() {
			@Override
			public E getElement() {
				return element;
			}

			@Override
			public IFixFactory getFixFactory() {
				return fixFactory;
			}

			@Override
			public IFixContext<E> withElement(E replacementElement) {
				return createFixContext(replacementElement);
			}
		};
	}
}
