package com.cyderex.commons.dom4j.transform;

import java.util.List;

/** A named group of rules applied one after the other. */
public interface Step {

	String getName();

	List<Rule> getRules();
}
