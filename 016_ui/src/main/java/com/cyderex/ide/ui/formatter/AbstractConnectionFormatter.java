package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;

import java.util.Map;

/**
 * A formatter of connections: a connection that is the only one between its two ends needs no
 * bendpoints, so they are dropped.
 */
abstract class AbstractConnectionFormatter extends AbstractElementFormatter {

	public AbstractConnectionFormatter(Map<IMFElement, Node> nodeMap, Map<IMFElement, Edge> connectionMap) {
		super(nodeMap, connectionMap);
	}

	protected void updateBendpoints(Edge edge) {
		if (isUselessBendpoint(edge.source, edge.target)) {
			edge.getBendpoints().clear();
		}
	}

	/** True when the connection between the two nodes needs no bendpoints. */
	protected abstract boolean isUselessBendpoint(Node source, Node target);
}
