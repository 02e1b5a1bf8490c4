package com.cyderex.ide.model.transform.webml2ifml.pretransform;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;

import java.util.Collection;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Utility class to process the "WebModel/ModuleView/ActionDefinition",
 * "WebModel/ModuleView/ContentModuleDefinition" and
 * "WebModel/ModuleView/HybridModuleDefinition" elements.
 */
final class DefinitionElementsHelper {

	private DefinitionElementsHelper() {
	}

	/**
	 * @param moduleOrActionDefinition
	 *            "ActionDefinition", "ContentModuleDefinition" or
	 *            "HybridModuleDefinition" element
	 * @param portQName
	 *            qualified name of port definition elements
	 * @return set of port definition ids
	 */
	static Set<String> getPortDefinitionIds( //
			Element moduleOrActionDefinition, //
			final String portQName //
	) {
		// Any other element type throws RuntimeException carrying the element's XML.
		final String qName = moduleOrActionDefinition.getQualifiedName();
		if (!"ActionDefinition".equals(qName) && !"ContentModuleDefinition".equals(qName) && !"HybridModuleDefinition".equals(qName)) {
			throw new RuntimeException("Unexpected generic module definition:\n" + moduleOrActionDefinition.asXML());
		}
		Set<String> ids = Sets.newHashSet();
		doFillPortDefinitionIds(moduleOrActionDefinition, portQName, ids);
		// Fails with IllegalArgumentException if any matching port has no id or an empty one.
		// Duplicate ids collapse into one entry in the set.
		Preconditions.checkArgument(!ids.contains(null) && !ids.contains(""));
		return ids;
	}

	private static void doFillPortDefinitionIds( //
			Element element, //
			String portQName, //
			Set<String> ids //
	) {
		String qName = element.getQualifiedName();

		// Layout, component, operation, event, rule and flow subtrees are not searched, so only
		// ports declared outside them count. The start element always has one of the three
		// definition names, so it is never pruned.
		if ("layout:Grid".equals(qName) || //
				"layout:CustomLocation".equals(qName) || //
				"ViewComponents".equals(qName) || //
				"Operations".equals(qName) || //
				"Events".equals(qName) || //
				"VRules".equals(qName) || //
				PreTransformer.FlowType.getByQualifiedName(qName) != null) {
			return;
		}
		if (portQName.equals(qName)) {
			ids.add(element.attributeValue("id"));
		}
		for (Element child : Elements.elements(element)) {
			doFillPortDefinitionIds(child, portQName, ids);
		}
	}

	/**
	 * @param element
	 * @return the closest definition ancestor (inclusive)
	 */
	static Optional<Element> getClosestDefinition( //
			Element element //
	) {
		// Starts at the element itself and walks up until a definition is found. The result is
		// absent when the walk passes the root without a match.
		Element toProcess = element;
		do {
			String qName = toProcess.getQualifiedName();
			if ("ActionDefinition".equals(qName) || "ContentModuleDefinition".equals(qName) || "HybridModuleDefinition".equals(qName)) {
				return Optional.of(toProcess);
			}
		} while ((toProcess = toProcess.getParent()) != null);
		return Optional.absent();
	}

	/**
	 * 
	 * Ensures that a codeRef="XXX" attribute is present for all of the outgoin
	 * flows of the provided module or action if there's only one valid
	 * portDefinition.id associated to them.
	 * 
	 * @param moduleOrActionId
	 * @param data
	 */
	static void explicitCodeRef( //
			String moduleOrActionId, //
			PTCollections data) {
		// An unknown id throws NullPointerException, while a missing or dangling "definition"
		// attribute makes the call a no-op.
		Element moduleOrAction = Preconditions.checkNotNull(data.getElementById(moduleOrActionId));

		Attribute definition = moduleOrAction.attribute("definition");
		if (definition == null) {
			// no generic definition
			return;
		}
		Element genericModuleDefinition = data.getElementById(definition.getValue());
		if (genericModuleDefinition == null) {
			// missing generic definition
			return;
		}
		// Order matters for data flows, because each pass skips a flow that already has codeRef. A
		// single data flow therefore takes its id from output ports first, then success ports,
		// then error ports, using the first kind that has exactly one port.
		doExplicitOutgoingCodeRef(moduleOrAction, genericModuleDefinition, data, "OutputPortDefinition", PreTransformer.FlowType.NAVIGATION_FLOW.qualifiedName);
		doExplicitOutgoingCodeRef(moduleOrAction, genericModuleDefinition, data, "OutputPortDefinition", PreTransformer.FlowType.DATA_FLOW.qualifiedName);

		doExplicitOutgoingCodeRef(moduleOrAction, genericModuleDefinition, data, "SuccessPortDefinition", PreTransformer.FlowType.SUCCESS_FLOW.qualifiedName);
		doExplicitOutgoingCodeRef(moduleOrAction, genericModuleDefinition, data, "SuccessPortDefinition", PreTransformer.FlowType.DATA_FLOW.qualifiedName);

		doExplicitOutgoingCodeRef(moduleOrAction, genericModuleDefinition, data, "ErrorPortDefinition", PreTransformer.FlowType.ERROR_FLOW.qualifiedName);
		doExplicitOutgoingCodeRef(moduleOrAction, genericModuleDefinition, data, "ErrorPortDefinition", PreTransformer.FlowType.DATA_FLOW.qualifiedName);
	}

	private static void doExplicitOutgoingCodeRef( //
			Element moduleOrAction, //
			Element genericModuleDefinition, //
			PTCollections data, //
			final String portQName, //
			final String flowQName //
	) {
		Collection<Element> outgoingFlows = Elements.elements(moduleOrAction, flowQName);
		if (outgoingFlows.size() != 1) {
			// we have zero or more than one outgoing flow of the given type =>
			// we cannot have codeRef explicitly added
			return;
		}
		Element outgoingFlow = outgoingFlows.iterator().next();
		Attribute codeAttribute = outgoingFlow.attribute("codeRef");
		if (codeAttribute != null) {
			// explicit codeRef already present
			return;
		}
		// When the definition has zero or several ports of this kind, the flow is left without
		// codeRef because the target would be ambiguous.
		Set<String> portIds = getPortDefinitionIds(genericModuleDefinition, portQName);
		if (portIds.size() == 1) {
			outgoingFlow.addAttribute("codeRef", portIds.iterator().next());
		}
	}

}
