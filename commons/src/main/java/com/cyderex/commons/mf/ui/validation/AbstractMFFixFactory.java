/*
 * Supplies attribute removal with a default description and the distributed fix. The distributed
 * fix wraps another fix so that it runs on every node an XPath selects from the problem's element.
 */
package com.cyderex.commons.mf.ui.validation;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

import org.dom4j.Node;

/**
 * Base of the model fix factories: the distributed fix.
 */
public abstract class AbstractMFFixFactory implements IMFFixFactory {

	@Override
	public IFix<?> removeAttribute(String attribute) {
		return removeAttribute("Remove the attribute " + attribute, attribute);
	}

	@Override
	public IFix<?> distributed(String xpath, IFix<?> fix) {
		// Adapting to Object lets one wrapper type hold any fix. The inner fix keeps its own
		// element type, and that type filters the selected nodes.
		return new DistributedFix<Object>(xpath, fix.getAdaptedFix(Object.class));
	}

	/** Applies a fix to every element an XPath selects from the context element. */
	static final class DistributedFix<E> extends AbstractFix<E> {

		private static final long serialVersionUID = 1L;

		private final String xpath;

		private final IFix<E> fix;

		DistributedFix(String xpath, IFix<E> fix) {
			super(fix.getDescription());
			this.xpath = xpath;
			this.fix = fix;
		}

		@Override
		public Class<E> getElementType() {
			return fix.getElementType();
		}

		@SuppressWarnings("unchecked")
		@Override
		public void apply(IFixContext<E> fixContext) {
			Object element = fixContext.getElement();
			// An element that is neither a model element nor a dom4j node selects nothing, so the
			// fix has no effect on it.
			List<?> nodes = element instanceof IMFElement ? ((IMFElement) element).selectElements(xpath)
					: element instanceof Node ? ((Node) element).selectNodes(xpath) : java.util.Collections.emptyList();
			for (Object node : nodes) {
				// Selected nodes of another type are skipped rather than cast.
				if (getElementType().isInstance(node)) {
					fix.apply(fixContext.withElement((E) node));
				}
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> IFix<T> getAdaptedFix(Class<T> type) {
			return (IFix<T>) new DistributedFix<T>(xpath, fix.getAdaptedFix(type));
		}
	}
}
