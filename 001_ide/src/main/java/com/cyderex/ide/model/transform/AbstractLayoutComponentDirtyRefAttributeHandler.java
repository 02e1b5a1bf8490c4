/*
 * Handler base for attributes whose direct parent element names the referenced interaction element
 * in its 'componentId' attribute. A missing parent or a missing attribute yields null, and the
 * base handler then skips the node.
 */
package com.cyderex.ide.model.transform;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

abstract class AbstractLayoutComponentDirtyRefAttributeHandler extends
		AbstractUnitDirtyNodeHandler {

	AbstractLayoutComponentDirtyRefAttributeHandler(
			InputRegistry inputRegistry,
			ElementRetrieverProvider elementRetrieverProvider) {
		super(inputRegistry, elementRetrieverProvider);
	}

	protected final String getReferenceInteractionElementId(Node node) {
		Element layoutUnit = ((Attribute) node).getParent();
		String modelUnitId = layoutUnit != null ? layoutUnit.attributeValue("componentId") : null;
		return modelUnitId;
	}
}
