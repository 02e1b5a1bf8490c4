package com.cyderex.commons.mf.ui.core.resources;

import org.dom4j.Node;

/**
 * The text of an XML node as a slot; its fragment key is the node's unique path.
 */
public class NodeSlot implements IResourceSlot {

	private final Node node;

	public NodeSlot(Node node) {
		this.node = node;
	}

	public Node getNode() {
		return node;
	}

	@Override
	public String getFragmentKey() {
		return node.getUniquePath();
	}

	@Override
	public String getLabel() {
		return node.getName();
	}

	@Override
	public String getTextContent() {
		return node.getText();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NodeSlot && ((NodeSlot) obj).getFragmentKey().equals(getFragmentKey());
	}

	@Override
	public int hashCode() {
		return getFragmentKey().hashCode();
	}
}
