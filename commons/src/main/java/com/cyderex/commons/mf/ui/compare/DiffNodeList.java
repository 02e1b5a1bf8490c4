package com.cyderex.commons.mf.ui.compare;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.structuremergeviewer.DiffNode;

/**
 * Diff nodes found in a compare tree.
 */
public class DiffNodeList {

	/** Which nodes a search keeps. */
	public enum PredicateType {
		/** Every node found, changed or not. */
		INCLUDE_ALL_NODES,
		/** Only the nodes with a difference. */
		INCLUDE_CHANGED_NODES
	}

	private final List<DiffNode> nodes = new ArrayList<DiffNode>();

	public void add(DiffNode node) {
		nodes.add(node);
	}

	public boolean isEmpty() {
		return nodes.isEmpty();
	}

	public int size() {
		return nodes.size();
	}

	public List<DiffNode> getNodes() {
		return nodes;
	}

	public DiffNode[] asArray() {
		return nodes.toArray(new DiffNode[nodes.size()]);
	}
}
