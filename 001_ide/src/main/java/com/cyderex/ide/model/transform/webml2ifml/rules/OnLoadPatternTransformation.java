package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Turns the Data Flows going from a page component to a Set Context Event
 * into Navigation Flows of a new On Load Event of the component. Modules and
 * Actions containing Data Flows are rejected.
 */

final class OnLoadPatternTransformation extends AbstractNodeTransformation {

	public OnLoadPatternTransformation(IdManager pNewIdsManager) {
		super(pNewIdsManager);
	}

	@Override
	public void doTransform(Node pNode, TransformationContext pTransformationContext) {
		Document document = pNode.getDocument();
		Element pageComponent = (Element) pNode;
		String qName = pageComponent.getQualifiedName();
		if (!"Module".equals(qName) && !"Action".equals(qName)) {

			// Stays null until a matching flow is found; a component with none returns unchanged
			// below.
			Set<Element> outgoingSetContextFlows = null;

			// Collect the data flows going to a Set Context Event
			for (Element outgoingFlow : Elements.elements(pageComponent, PreTransformer.FlowType.DATA_FLOW.qualifiedName)) {
				String destId = outgoingFlow.attributeValue("to");
				Optional<Element> destElementOpt = getElementById(document, destId);
				if (!destElementOpt.isPresent()) {
					continue;
				}

				Element destElement = destElementOpt.get();
				if (!"SetContextEvent".equals(destElement.getQualifiedName())) {
					continue;
				}

				if (outgoingSetContextFlows == null) {
					outgoingSetContextFlows = Sets.newHashSet();
				}
				outgoingSetContextFlows.add(outgoingFlow);

			}

			if ((outgoingSetContextFlows == null) || outgoingSetContextFlows.isEmpty()) {
				return;
			}

			// Execute the transformation for the collected outgoingSetContextFlows
			DocumentFactory df = document.getRootElement().getQName().getDocumentFactory();
			// All flows are gathered before any is processed because processFlow renames each flow
			// and moves it out of the component being walked.
			for (Element outgoingFlow : outgoingSetContextFlows) {
				processFlow(outgoingFlow, df);
			}
			return;
		}

		// Modules and Actions must not contain Data Flows
		if (Elements.selectSingleElement(pageComponent, ".//" + PreTransformer.FlowType.DATA_FLOW.qualifiedName) != null) {
			// Any Data Flow at any depth inside a Module or Action fails here, whatever its
			// target.
			throw new RuntimeException("The " + qName + " " + pageComponent.valueOf("@name") + " ["
					+ WebML2IFMLTransformerHelper.getOldId(pageComponent) + "]"
					+ " has outgoing Data Flow to a Set Context Event");
		}

	}

	private static void processFlow(Element outgoingFlow, DocumentFactory df) {

		// The flow's parent is the component it was collected from, so the On Load Event is added
		// to that component's events node.
		Element page = outgoingFlow.getParent();

		// Change flow qualified name

		WebML2IFMLTransformerHelper.changeQName(outgoingFlow, PreTransformer.FlowType.NAVIGATION_FLOW.qualifiedName, df);

		// Add onLoadEvent to page

		Element eventsNode = WebML2IFMLTransformerHelper.getOrCreateEventsNode(page);
		// Each collected flow gets its own On Load Event, so two flows to Set Context Events yield
		// two events.
		Element onLoadEvent = WebML2IFMLTransformerHelper.markAsNewElement(eventsNode.addElement("OnLoadEvent"));

		onLoadEvent.addAttribute("id", "prefix:oloae");

		// Move flow to onLoadEvent
		onLoadEvent.add(outgoingFlow.detach());

		// Remove invalid attributes

		WebML2IFMLTransformerHelper.removeInvalidAttributes(outgoingFlow);

	}
}
