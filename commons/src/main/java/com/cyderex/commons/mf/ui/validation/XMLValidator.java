package com.cyderex.commons.mf.ui.validation;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Runs its checks on the elements of a document, depth first, and hands the problems to a
 * reporter. A check runs on the elements whose name it declares (every element when it declares
 * none).
 */
public class XMLValidator {

	private final IFixFactory fixFactory;

	private final List<ICheck<Element>> checks = new ArrayList<ICheck<Element>>();

	public XMLValidator() {
		this(null);
	}

	public XMLValidator(IFixFactory fixFactory) {
		this.fixFactory = fixFactory;
	}

	public IFixFactory getFixFactory() {
		return fixFactory;
	}

	public void addCheck(ICheck<Element> check) {
		checks.add(check);
	}

	public List<ICheck<Element>> getChecks() {
		return checks;
	}

	/** Validates document; throws OperationCanceledException when the monitor is canceled. */
	public void validate(Document document, IProblemReporter problemReporter, IProgressMonitor monitor) {
		List<Element> elements = new ArrayList<Element>();
		collect(document.getRootElement(), elements);
		SubMonitor progress = SubMonitor.convert(monitor == null ? new NullProgressMonitor() : monitor, "Validating",
				elements.size());
		for (Element element : elements) {
			if (progress.isCanceled()) {
				throw new OperationCanceledException();
			}
			if (isElementIncluded(element)) {
				for (ICheck<Element> check : checks) {
					if (applies(check, element)) {
						check.check(createCheckContext(check, element, problemReporter));
					}
				}
			}
			progress.worked(1);
		}
	}

	private static void collect(Element element, List<Element> out) {
		if (element == null) {
			return;
		}
		out.add(element);
		for (Object child : element.elements()) {
			collect((Element) child, out);
		}
	}

	private static boolean applies(ICheck<?> check, Element element) {
		if (check.getQNames().isEmpty()) {
			return true;
		}
		for (QName q : check.getQNames()) {
			if (q.equals(element.getQName()) || q.getQualifiedName().equals(element.getQualifiedName())
					|| (q.getNamespaceURI().isEmpty() && q.getName().equals(element.getQualifiedName()))) {
				return true;
			}
		}
		return false;
	}

	/** Whether element is checked at all; every element by default. */
	protected boolean isElementIncluded(Element element) {
		return true;
	}

	/** The context a check sees on element: problems go to the reporter. */
	protected <T extends Element> ICheckContext<T> createCheckContext(ICheck<T> check, final T element,
			final IProblemReporter problemReporter) {
		return new ICheckContext<T>() {
			@Override
			public T getElement() {
				return element;
			}

			@Override
			public void addProblem(IProblemInfo<T> problemInfo) {
				problemReporter.report(new Problem(problemInfo, element), element);
			}

			@Override
			public void addProblem(Object targetElement, IProblemInfo<T> problemInfo) {
				problemReporter.report(new Problem(problemInfo, element),
						targetElement instanceof Element ? (Element) targetElement : element);
			}

			@Override
			public IFixFactory getFixFactory() {
				return fixFactory;
			}
		};
	}
}
