package com.cyderex.commons.mf.ui.validation;

import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * A check run on the elements of the names it declares.
 */
public interface ICheck<T extends Element> {

	/** The names of the elements checked; empty for every element. */
	Set<QName> getQNames();

	void check(ICheckContext<T> checkContext);
}
