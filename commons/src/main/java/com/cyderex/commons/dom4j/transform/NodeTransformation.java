package com.cyderex.commons.dom4j.transform;

import org.dom4j.Node;

/** Changes the documents at a node that a rule selected. */
public interface NodeTransformation {

	void transform(Node node, TransformationContext context);
}
