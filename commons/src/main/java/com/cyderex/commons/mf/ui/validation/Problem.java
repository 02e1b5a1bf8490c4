/*
 * Pairs a check's problem info with the element that was checked, which may differ from the
 * element the problem is reported at.
 */
package com.cyderex.commons.mf.ui.validation;

import org.dom4j.Element;

/**
 * A problem found on an element, with the severity it is reported with.
 */
public class Problem {

	private final IProblemInfo<?> info;

	private final Element element;

	/**
	 * Starts at the type's default and stays mutable, so a reporter can apply the configured
	 * severity afterwards.
	 */
	private Severity severity;

	public Problem(IProblemInfo<?> info, Element element) {
		this.info = info;
		this.element = element;
		this.severity = info.getType().getDefaultSeverity();
	}

	public IProblemInfo<?> getInfo() {
		return info;
	}

	public IProblemInfo.IType getType() {
		return info.getType();
	}

	public String getMessage() {
		return info.getMessage();
	}

	/** The element checked. */
	public Element getElement() {
		return element;
	}

	public Severity getSeverity() {
		return severity;
	}

	public void setSeverity(Severity severity) {
		this.severity = severity;
	}

	@Override
	public String toString() {
		// Yields, for example, WARNING key: message.
		return severity + " " + info.getType().getKey() + ": " + info.getMessage();
	}
}
