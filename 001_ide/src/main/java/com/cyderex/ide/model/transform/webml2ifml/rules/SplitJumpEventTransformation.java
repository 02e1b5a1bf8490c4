/*
 * For jump events that the converter handler selects, adds a sibling LandingEvent as the back
 * target and links the two through the jump event's backTarget attribute. It places the landing
 * event offset from the jump event. It moves the jump event's data and navigation flows into it,
 * and its JumpBackEventParameter children too, renamed to LandingEventParameter. Jump events not
 * selected are left unchanged.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.GraphNodeLocation;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Separates the Back Target of a Jump Event into a new Landing Event placed
 * next to it
 */
final class SplitJumpEventTransformation extends AbstractNodeTransformation {
	private final AbstractWebML2IFMLProjectConverterHandler fConverterHandler;

	public SplitJumpEventTransformation(IdManager idManager,
			AbstractWebML2IFMLProjectConverterHandler converterHandler) {
		super(idManager);

		fConverterHandler = Preconditions.checkNotNull(converterHandler);
	}

	@Override
	public void doTransform(Node target, TransformationContext context) {
		Element jumpEvent = (Element) target;
		String jumpEventId = jumpEvent.attributeValue("id");

		if (!fConverterHandler.isJumpEventToBeSplit(jumpEventId)) {
			return;
		}

		DocumentFactory documentFactory = target.getDocument().getRootElement().getQName().getDocumentFactory();

		Element backTargetEvent = jumpEvent.getParent().addElement("LandingEvent");
		WebML2IFMLTransformerHelper.markAsNewElement(backTargetEvent);
		// The jump event's backTarget attribute reads this id back, so both must stay in step.
		backTargetEvent.addAttribute("id", "prefix:lnde");

		// A missing name defaults to "", giving the label "Back Target of " and the minimum
		// offset.
		String jumpEventName = jumpEvent.attributeValue("name", "");
		backTargetEvent.addAttribute("name", "Back Target of " + jumpEventName);
		
		GraphNodeLocation graphNodeLocation = GraphNodeLocation.readUnchecked(jumpEvent);
		//Move a bit the back target since they cannot be the same location
		GraphNodeLocation.write(backTargetEvent, graphNodeLocation.x + (Math.max(jumpEventName.length(), 12) * 5), graphNodeLocation.y - 15);
		jumpEvent.addAttribute("backTarget", backTargetEvent.attributeValue("id"));
		
		// Children of any other type stay on the jump event.
		for (Element child : Elements.elements(jumpEvent)) {
			String childQualifiedName = child.getQualifiedName();
			if (PreTransformer.FlowType.DATA_FLOW.qualifiedName.equals(childQualifiedName)
					|| PreTransformer.FlowType.NAVIGATION_FLOW.qualifiedName.equals(childQualifiedName)) {
				backTargetEvent.add(child.detach());
			} else if ("JumpBackEventParameter".equals(childQualifiedName)) {
				Element converted = WebML2IFMLTransformerHelper.changeQName(child, "LandingEventParameter",
						documentFactory);
				backTargetEvent.add(converted.detach());
			}
		}
	}
}
