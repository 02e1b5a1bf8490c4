package com.cyderex.commons.dom4j.transform;

import org.dom4j.Element;
import org.dom4j.Node;

/** What a node transformation may ask of the transformer. */
public interface TransformationContext {

	/** The node to edit for the given node of the documents under transformation. */
	Node importNode(Node node);

	/**
	 * Copies the element (deeply) as the last child of the parent. The copy's declaring nodes get
	 * their values from the changer (then their new container's prefix), and the copy's references
	 * to tokens declared inside the original follow to the copy's tokens.
	 */
	Element createElementClone(Element parent, Element element, NodeChanger changer);
}
