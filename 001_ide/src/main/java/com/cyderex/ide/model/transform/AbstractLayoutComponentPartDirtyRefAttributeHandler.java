/*
 * Finds the interaction element for an attribute nested in layout markup by climbing from the
 * attribute's element through ancestors in the layout namespace. At each level 'componentId' takes
 * precedence over 'panelId'. The walk stops at the first element outside that namespace or at the
 * top, returning null, and the base handler then skips the node.
 */
package com.cyderex.ide.model.transform;

import com.cyderex.model.Constants;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

abstract class AbstractLayoutComponentPartDirtyRefAttributeHandler extends
		AbstractUnitDirtyNodeHandler {

	protected AbstractLayoutComponentPartDirtyRefAttributeHandler(
			InputRegistry inputRegistry,
			ElementRetrieverProvider elementRetrieverProvider) {
		super(inputRegistry, elementRetrieverProvider);
	}

	protected final String getReferenceInteractionElementId(Node node) {
		Element layoutUnit = ((Attribute) node).getParent();
		if (layoutUnit == null) {
			return null;
		}
		String viewElementId = null;
		Element otherUnit = layoutUnit;
		// walk up the enclosing layout elements until one names a component or panel
		while (otherUnit != null && Constants.LAYOUT_NS.equals(otherUnit.getNamespace())) {
			viewElementId = otherUnit.attributeValue("componentId");
			if (viewElementId != null) {
				break;
			}
			viewElementId = otherUnit.attributeValue("panelId");
			if (viewElementId != null) {
				break;
			}
			otherUnit = otherUnit.getParent();
		}
		return viewElementId;
	}
}
