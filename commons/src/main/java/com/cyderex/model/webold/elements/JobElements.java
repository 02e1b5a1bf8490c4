/*
 * Static queries on Job model elements: a type test, an argument check and the job's Trigger
 * children. Each passes a fixed element name to inherited MElements helpers.
 */
package com.cyderex.model.webold.elements;

import com.cyderex.model.elements.MElements;
import java.util.List;
import org.dom4j.Element;

/**
 * Queries over job elements.
 */
public class JobElements extends MElements {

	protected JobElements() {
	}

	public static boolean is(Element element) {
		return isNamed(element, "Job");
	}

	public static Element checkArgument(Element element) {
		return checkNamed(element, "Job");
	}

	public static List<Element> getTriggers(Element job) {
		return children(job, "Trigger");
	}
}
