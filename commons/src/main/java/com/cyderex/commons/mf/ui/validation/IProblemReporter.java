package com.cyderex.commons.mf.ui.validation;

import org.dom4j.Element;

/**
 * Receives the problems a validation finds.
 */
public interface IProblemReporter {

	/** Reports problem located at target (may be null when it has no location). */
	void report(Problem problem, Element target);
}
