package com.cyderex.commons.mf.ui.validation;

/**
 * A group of problem types, e.g. in the preference pages.
 */
public interface IProblemTypeGroup {

	String getName();
}
