package com.cyderex.commons.dom4j.transform;

/** Gives the declaring nodes of a clone their new values (e.g. new ids). */
public interface NodeChanger {

	/** Sets the new value of a cloned node that declares a token; the value before is the original's. */
	void changeClonedDeclarerNode(NodeEditor node);
}
