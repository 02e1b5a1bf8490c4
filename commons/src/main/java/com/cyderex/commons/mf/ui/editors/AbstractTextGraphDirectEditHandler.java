package com.cyderex.commons.mf.ui.editors;

/** A direct edit handler working on one line of text, in both the graph and the tree. */
public abstract class AbstractTextGraphDirectEditHandler implements IMFDirectEditHandler {

	public boolean isAvailableForGraphicalNode() {
		return true;
	}

	public boolean isAvailableForTreeNode() {
		return true;
	}
}
