package com.cyderex.commons.dom4j.transform;

import org.dom4j.Node;

/** Records, before a transformation changes anything, what a handler needs to know of a node later. */
public interface NodeInitializer {

	/** The information kept for the node (see {@link NodeContext#getInitialInfo()}), or null. */
	Object createInitialInfo(Node node);
}
