package com.cyderex.commons.mf.ui.validation;

import com.google.common.base.Optional;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Reports problems with the severity set for their type (the type's default otherwise) and
 * their location as an XPath: id('x') for an element with an id, else the path from the
 * nearest ancestor with an id (or the root).
 */
public abstract class AbstractXMLProblemReporter implements IProblemReporter {

	/** Where a problem is: the XPath of its element and the property tab to show. */
	public static final class Location {

		private final String xpath;

		private final Optional<String> propertyTabId;

		public Location(String xpath, Optional<String> propertyTabId) {
			this.xpath = xpath;
			this.propertyTabId = propertyTabId;
		}

		public String getXPath() {
			return xpath;
		}

		public Optional<String> getPropertyTabId() {
			return propertyTabId;
		}
	}

	private final Map<IProblemInfo.IType, Severity> severities = new HashMap<IProblemInfo.IType, Severity>();

	public void setSeverity(IProblemInfo.IType type, Severity severity) {
		severities.put(type, severity);
	}

	public Severity getSeverity(IProblemInfo.IType type) {
		Severity s = severities.get(type);
		return s != null ? s : type.getDefaultSeverity();
	}

	@Override
	public void report(Problem problem, Element target) {
		Severity severity = getSeverity(problem.getType());
		problem.setSeverity(severity);
		Optional<Location> location = target == null ? Optional.<Location> absent()
				: Optional.of(new Location(getXPath(target), problem.getInfo().getPropertyTabId()));
		reportProblem(problem, severity, location);
	}

	protected abstract void reportProblem(Problem problem, Severity severity, Optional<Location> location);

	/** id('x') for an element with id x, else the steps below the nearest ancestor with an id. */
	public static String getXPath(Element element) {
		String id = element.attributeValue("id");
		if (id != null && !id.isEmpty()) {
			return "id('" + id + "')";
		}
		Element parent = element.getParent();
		String step = element.getQualifiedName();
		if (parent == null) {
			return "/" + step;
		}
		List<?> siblings = parent.elements(element.getQName());
		if (siblings.size() > 1) {
			step += "[" + (siblings.indexOf(element) + 1) + "]";
		}
		return getXPath(parent) + "/" + step;
	}
}
