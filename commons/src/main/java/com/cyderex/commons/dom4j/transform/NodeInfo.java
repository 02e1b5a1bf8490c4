package com.cyderex.commons.dom4j.transform;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

/** A node seen by a handler, e.g. the new parent of a moved node. */
public final class NodeInfo {

	private final Node node;

	public NodeInfo(Node node) {
		this.node = node;
	}

	public Node getNode() {
		return node;
	}

	/** The element's or attribute's name, null for other nodes. */
	public QName getQName() {
		if (node instanceof Element) {
			return ((Element) node).getQName();
		}
		if (node instanceof org.dom4j.Attribute) {
			return ((org.dom4j.Attribute) node).getQName();
		}
		return null;
	}

	@Override
	public String toString() {
		return String.valueOf(node);
	}
}
