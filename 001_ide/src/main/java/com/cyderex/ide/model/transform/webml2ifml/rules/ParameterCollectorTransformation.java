/*
 * Replaces a parameter collector unit that a jump lands on with a new LandingEvent in the events
 * node of the unit's grandparent. Each CollectorParameter is copied into a LandingEventParameter,
 * and every outgoing flow of the unit is cloned onto the event. New ids are read through suppliers
 * that fetch the id attribute only when called, so later changes to those ids are picked up. These
 * suppliers are registered with the converter handler as forced changes on jump event targets and
 * on parameter binding sources and targets. Units not used as landings are left untouched.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.UnsupportedModelException;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.GraphNodeLocation;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * Transform a WebML Parameter Collector Unit into an IFML Landing Event.
 * Registers Referencers rewiring to the new Landing Events.
 */
final class ParameterCollectorTransformation extends AbstractNodeTransformation {

	/**
	 * Jump events are the only referencer type searched for, and their target attribute holds the
	 * unit id.
	 */
	private static final Set<QName> JUMP_EVENT_QNAMES = ImmutableSet.of(QName.get("JumpEvent"));
	private static final QName JUMP_EVENT_TARGET_ATTRIBUTE_QNAME = QName.get("target");
	private static final QName PARAMETER_BINDING_TARGET_ATTRIBUTE_QNAME = QName.get("target");

	/**
	 * Decides whether a unit is a landing and receives the forced attribute changes whose values
	 * come from suppliers.
	 */
	private final AbstractWebML2IFMLProjectConverterHandler fConverterHandler;

	public ParameterCollectorTransformation(IdManager pNewIdsManager, AbstractWebML2IFMLProjectConverterHandler pConverterHandler) {
		super(pNewIdsManager);
		fConverterHandler = Preconditions.checkNotNull(pConverterHandler);
	}

	@Override
	public void doTransform(Node pNode, TransformationContext pTransformationContext) {

		Element parameterCollectorUnit = (Element) pNode;

		// This id is the key for both the landing check and the referencer search.
		String pcuId = parameterCollectorUnit.attributeValue("id");

		// Process only if used as landing event
		if (!fConverterHandler.isUsedAsLandingEvent(pcuId)) {
			return;
		}

		// A landing unit outside the IFML realm stops the whole transformation with an exception
		// instead of being skipped.
		if (!PreTransformer.isUnderIFMLRealm(parameterCollectorUnit)) {
			throw new UnsupportedModelException("Cannot use " + parameterCollectorUnit.getQualifiedName() + " out of IFML realm when used as landing of a jump.");
		}

		// The unit's parent is skipped, so the events node and the landing event are created two
		// levels up.
		Element parent = parameterCollectorUnit.getParent().getParent();
		Element eventsNode = WebML2IFMLTransformerHelper.getOrCreateEventsNode(parent);

		final Element landingEvent = WebML2IFMLTransformerHelper.markAsNewElement(eventsNode.addElement("LandingEvent").addAttribute("id", "prefix:lnde")
				.addAttribute("name", parameterCollectorUnit.attributeValue("name"))
				.addAttribute("protected", parameterCollectorUnit.attributeValue("protected")));

		// Maps each old CollectorParameter id to a supplier for the id of its new
		// LandingEventParameter; a duplicate old id keeps only the last supplier.
		final Map<String, Supplier<String>> newIdSupplierByOldIdParameter = Maps.newHashMap();
		for (Element collectorParameter : Elements.elements(parameterCollectorUnit, "CollectorParameter")) {
			final Element newLandingEventParameter = WebML2IFMLTransformerHelper.markAsNewElement(landingEvent.addElement("LandingEventParameter")
					.addAttribute("id", "prefix:lndp")
					.addAttribute("name", collectorParameter.attributeValue("name"))
					.addAttribute("value", collectorParameter.attributeValue("value")));
			// An anonymous supplier captures the new element, so its id is read at call time
			// rather than at creation.
			newIdSupplierByOldIdParameter.put(collectorParameter.attributeValue("id"), new Supplier<String>() {

				@Override
				public String get() {
					return newLandingEventParameter.attributeValue("id");
				}
			});
		}

		// Add new flows
		for (PreTransformer.FlowType flowType : PreTransformer.FlowType.values()) {
			// Flows of every type are cloned, in the declared order of the flow types.
			for (Element flow : Elements.elements(parameterCollectorUnit, flowType.qualifiedName)) {
				// cloneFlow gets a read-only view, so it can look up suppliers but not change the
				// map.
				cloneFlow(flow, landingEvent, Collections.unmodifiableMap(newIdSupplierByOldIdParameter));
			}
		}

		// Set Registered referencer

		// Replace target of outgoing jump events and identify related Parameter
		// Bindings

		Multimap<String, Element> parameterBindingsByTarget = HashMultimap.create();
		// Find referencers
		Collection<Element> jumpEvents = findReferencers(pcuId, JUMP_EVENT_TARGET_ATTRIBUTE_QNAME, JUMP_EVENT_QNAMES);

		// The handler reported the unit as a landing, so finding no jump event that targets it is
		// treated as an inconsistent state.
		Preconditions.checkState(!jumpEvents.isEmpty(), "Missing jump events landing to '%s'", pcuId);

		// One supplier is shared by all jump events, so each one is retargeted to the same landing
		// event id.
		Supplier<String> newTargetSupplier = new Supplier<String>() {

			@Override
			public String get() {
				return landingEvent.attributeValue("id");
			}
		};

		// Bindings are collected from the flows entering every jump event, then grouped by target
		// so that bindings aimed at an old CollectorParameter id can be found.
		for (Element jumpEvent : jumpEvents) {

			// Rewire jump event to Landing Event
			fConverterHandler.registerForcingChange(jumpEvent, JUMP_EVENT_TARGET_ATTRIBUTE_QNAME, newTargetSupplier);
			// Identify Parameter Bindings to rename targets (first collect
			// them)
			for (Element flow : collectIncomingFlows(jumpEvent, getIdManager())) {
				for (Element parameterBinding : Elements.elements(flow, "ParameterBinding")) {
					String target = parameterBinding.attributeValue("target");
					// Bindings without a target cannot point at a parameter, so they are not
					// collected.
					if (!Strings.isNullOrEmpty(target)) {
						parameterBindingsByTarget.put(target, parameterBinding);
					}
				}
			}
		}

		// Rename targets of the Parameter Bindings
		for (Map.Entry<String, Supplier<String>> entry : newIdSupplierByOldIdParameter.entrySet()) {
			// Only old parameter ids that some collected binding targets lead to registered
			// changes.
			String oldParameterId = entry.getKey();
			Supplier<String> newParameterIdSupplier = entry.getValue();
			Collection<Element> parameterBindingsToUpdate = parameterBindingsByTarget.get(oldParameterId);
			if ((parameterBindingsToUpdate == null) || parameterBindingsToUpdate.isEmpty()) {
				continue;
			}
			for (Element pb : parameterBindingsToUpdate) {
				fConverterHandler.registerForcingChange(pb, PARAMETER_BINDING_TARGET_ATTRIBUTE_QNAME, newParameterIdSupplier);
			}
		}

		// Location
		GraphNodeLocation loc = GraphNodeLocation.readUnchecked(parameterCollectorUnit);
		// The event is placed 80 units above the unit, so a unit at (200, 300) puts the event at
		// (200, 220).
		GraphNodeLocation.write(landingEvent, loc.x, loc.y - 80);
	}

	/**
	 * Builds a copy of one outgoing flow under the landing event, along with its parameter
	 * bindings.
	 */
	private void cloneFlow(Element pMasterFlow, Element pNewEventFlowOwner, Map<String, Supplier<String>> pNewIdSupplierByOldIdParameter) {

		PreTransformer.FlowType masterFlowType = PreTransformer.FlowType.getByQualifiedName(pMasterFlow.getQualifiedName());
		assert masterFlowType != null;
		// Data flows keep their type, and every other flow type becomes a navigation flow.
		final PreTransformer.FlowType newFlowType = masterFlowType == PreTransformer.FlowType.DATA_FLOW ? masterFlowType : PreTransformer.FlowType.NAVIGATION_FLOW;

		// The copy keeps only the name and destination of the master flow; all other attributes of
		// the master are dropped.
		Element newFlow = WebML2IFMLTransformerHelper.markAsNewElement(pNewEventFlowOwner.addElement(newFlowType.qualifiedName).addAttribute("id", newFlowType.idGeneratorCode)
				.addAttribute("name", pMasterFlow.attributeValue("name"))
				.addAttribute("to", pMasterFlow.attributeValue("to")));

		for (Element masterParameterBinding : Elements.elements(pMasterFlow, "ParameterBinding")) {
			String source = masterParameterBinding.attributeValue("source");
			// Bindings with a null or empty source are not copied to the new flow.
			if (Strings.isNullOrEmpty(source)) {
				continue;
			}

			// The source must be the id of a CollectorParameter of this unit, otherwise the map
			// lookup yields null and the call fails. The supplier is also registered, so the
			// source follows the final id of the new parameter.
			Element newParameterBinding = WebML2IFMLTransformerHelper
					.markAsNewElement(newFlow.addElement("ParameterBinding")).addAttribute("id", "prefix:par")
							.addAttribute("name", masterParameterBinding.attributeValue("name"))
							.addAttribute("source", pNewIdSupplierByOldIdParameter.get(source).get())
							.addAttribute("target", masterParameterBinding.attributeValue("target"))
							.addAttribute("passing", masterParameterBinding.attributeValue("passing"))
							.addAttribute("targetVariable", masterParameterBinding.attributeValue("targetVariable"));
			// The same supplier is registered here, so the source follows any later change to the
			// new parameter's id.
			fConverterHandler.registerForcingChange(newParameterBinding, QName.get("source"), pNewIdSupplierByOldIdParameter.get(source));
		}

	}

}
