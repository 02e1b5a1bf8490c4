package com.cyderex.commons.mf.ui.validation;

import com.google.common.base.Optional;

import java.util.List;

import org.dom4j.Element;

/**
 * A problem found by a check on an element of type E.
 */
public interface IProblemInfo<E extends Element> {

	/** A kind of problem: its preference key, group and default severity. */
	interface IType {

		String getKey();

		IProblemTypeGroup getGroup();

		Severity getDefaultSeverity();
	}

	IType getType();

	String getMessage();

	/** The fixes offered, in order. */
	List<IFix<?>> getFixes();

	/** The property tab showing the faulty property, if known. */
	Optional<String> getPropertyTabId();
}
