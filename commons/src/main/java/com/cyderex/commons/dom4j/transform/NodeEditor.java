package com.cyderex.commons.dom4j.transform;

import org.dom4j.Node;

/** Reads and sets the value of a node. */
public interface NodeEditor {

	Node getNode();

	String getValue();

	void setValue(String value);
}
