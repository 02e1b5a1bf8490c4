/*
 * Replaces groups of old-style action elements with newly placed actions and reroutes the flows
 * around them. factorize gathers the OML elements, repeatedly lets DefinitionSourceCollectors
 * carve a definition source out of them, and keeps the sources worth factorizing; each kept source
 * is finalized and split into per-component definitions by ActionDefinitionsRetriever. addAction
 * places one action per component, registers it in the context's ActionHandlersCollection and
 * calls connectAction, which retargets entering flows and rebuilds data, success and error flows
 * onto the new action and its events. The ChainTransformationContext is the shared state: its
 * incomingFlows tracks flow targets, and it records replaced passing bindings.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import static com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper.markAsNewElement;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.GraphNodeLocation;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer.FlowType;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.ActionEventHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.ActionEventType;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.ActionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.ParameterHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.PortDefinitionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.EntranceInfo;
import com.cyderex.ide.model.transform.webml2ifml.rules.chain.ActionDefinitionsRetriever.ActionDefinitionsCollection;
import com.cyderex.ide.model.transform.webml2ifml.rules.chain.DefinitionSourceCollectors.DefinitionSource;
import com.cyderex.ide.model.transform.webml2ifml.rules.chain.DefinitionSourceCollectors.EnteringDataFlowInfo;
import com.cyderex.ide.model.transform.webml2ifml.rules.chain.DefinitionSourceCollectors.ExitingDataFlowInfo;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.dom4j.Element;

final class ActionsFactorizer {

	private ActionsFactorizer() {
	}

	public static void factorize(
			final Element container,
			final Iterable<Element> elements,
			boolean force,
			DefinitionOptions options,
			final ChainTransformationContext chainTransformationContext,
			final AbstractWebML2IFMLProjectConverterHandler converterHandler,
			boolean isOmlRealm) {
		// These name checks run only in DEBUG mode; elements is iterated here and again below, so
		// it must be an Iterable that can be walked more than once.
		if (ChainTransformation.DEBUG) {
			String containerQualifiedName = container.getQualifiedName();
			Preconditions
					.checkArgument(
							"ActionDefinition".equals(containerQualifiedName)
									|| "HybridModuleDefinition"
											.equals(containerQualifiedName)
									|| "OperationGroup"
											.equals(containerQualifiedName)
									|| "SiteView"
											.equals(containerQualifiedName)
									|| "ServicePort"
											.equals(containerQualifiedName)
									|| "Job".equals(containerQualifiedName),
							"Invalid container %s", container);
			boolean isOperationGroup = "OperationGroup"
					.equals(containerQualifiedName);
			for (Element element : elements) {
				String elementQualifiedName = element.getQualifiedName();
				Preconditions
						.checkArgument(
								"JumpEvent".equals(elementQualifiedName)
										|| "LandingEvent"
												.equals(elementQualifiedName)
										|| "SetContextEvent"
												.equals(elementQualifiedName)
										|| "Action"
												.equals(elementQualifiedName)
										|| "Page"
												.equals(elementQualifiedName)
										|| "Module"
												.equals(elementQualifiedName)
										|| "Operations"
												.equals(element.getParent()
														.getQualifiedName()),
								"Invalid element %s", element);

				// Inside an OperationGroup the renamed InitJob and Solicit components are
				// rejected, but this check too runs only when DEBUG is on.
				if (isOperationGroup
						&& (PreTransformer.getNewComponentQualifiedName(
								"InitJobUnit").equals(elementQualifiedName) || PreTransformer
								.getNewComponentQualifiedName("SolicitUnit")
								.equals(elementQualifiedName))) {
					throw new RuntimeException(
							"The InitJob and Solicit components cannot be under an OperationGroup");
				}
			}
		}

		// In the OML realm nothing is factorized unless force is set.
		if (isOmlRealm && !force) {
			return;
		}

		// Only OML elements enter the work set; IFML elements are left where they are.
		final Set<Element> toVisit = Sets.newHashSet();
		for (Element element : elements) {
			// skip ifml-elements
			if (!ChainTransformationHelper.isOmlElement(element)) {
				continue;
			}

			toVisit.add(element);
		}

		// A HashSet, so the kept sources are later processed in hash order.
		final Set<DefinitionSource> sources = Sets.newHashSet();
		// The loop ends only when toVisit is empty, so each collect call must remove the elements
		// it takes into a source, or this never terminates.
		while (true) {
			if (toVisit.isEmpty()) {
				break;
			}

			final DefinitionSource source = DefinitionSourceCollectors.collect(
					options, toVisit, chainTransformationContext, force);

			// Without force, a source is dropped when it has no IFML intruders and fewer than two
			// actions; for example, one action with no intruders gives a count of 1 and is
			// skipped, while two chained actions give 2 and are kept.
			if (!force && !source.hasIfmlIntruders()
					&& (source.getActionsCount() < 2)) {
				continue;
			}

			sources.add(source);
		}

		for (DefinitionSource source : sources) {
			source.finalizeDefinitionSource(chainTransformationContext);

			ActionDefinitionsCollection actionDefinitions = ActionDefinitionsRetriever
					.get(source, chainTransformationContext, converterHandler);

			// One new action per chain component, in the collection's hash order.
			for (final ActionDefinitionsCollection.Entry entry : actionDefinitions
					.getEntries()) {
				addAction(container, entry, source, chainTransformationContext,
						converterHandler);
			}
		}
	}

	private static ActionHandler addAction(Element container,
			ActionDefinitionsCollection.Entry entry, DefinitionSource source,
			ChainTransformationContext chainTransformationContext,
			AbstractWebML2IFMLProjectConverterHandler converterHandler) {
		final Element inputElement = entry.getChainComponent();
		final ISingleInputDefinitionInfo def = entry.getDefinitionInfo();
		final EntranceInfo entranceInfo = def.getEntranceInfo();

		GraphNodeLocation location = null;
		// If the component's own position cannot be read, the position of the source's first
		// element is used instead; an empty source would make next() throw NoSuchElementException.
		try {
			location = GraphNodeLocation.read(inputElement);
		} catch (ExecutionException e) {
			// just a try...
			location = GraphNodeLocation.readUnchecked(source.getElements()
					.iterator().next());
		}

		// The new action goes under the parent the source reports for the component, not
		// necessarily its current DOM parent.
		final Element parent = source.getOriginalParentLogically(inputElement);
		assert parent != null;

		final ActionDefinitionHandler actionDefinitionHandler = def
				.getDefinition();

		// placeAction gets null as its second argument; registration throws IllegalStateException
		// if this element or handler was already registered in the context.
		final ActionHandler actionHandler = chainTransformationContext.actionHandlersCollection
				.registerActionHandler(actionDefinitionHandler.placeAction(
						parent, null, location));

		final Element action = actionHandler.element;

		// A forced id carried by the entrance is attached to the new action element through the
		// converter handler.
		if (entranceInfo.hasForcedId()) {
			converterHandler.registerForcingId(action, entranceInfo
					.getForcedIdInfo());
		}

		connectAction(actionHandler, inputElement, source, def,
				chainTransformationContext);

		entranceInfo.applyEntranceProperties(action, container,
				def.getUrlFragmentProvider());

		return actionHandler;
	}

	/**
	 * Reroutes four groups of flows in order: entering flows, entering data flows, exiting success
	 * and error flows, then exiting data flows. Entering flows are retargeted in place, while
	 * every data flow and exiting flow is detached and recreated under the new action's source
	 * side or its events.
	 */
	private static void connectAction(ActionHandler actionHandler,
			Element inputElement, DefinitionSource source,
			ISingleInputDefinitionInfo def,
			ChainTransformationContext chainTransformationContext) {
		// ensure correct input definition member
		assert inputElement == def.getInputElement();

		// connect entering flows
		for (Element enteringFlow : source
				.getEnteringFlowsByTarget(inputElement)) {
			// The existing flow keeps its place and now points at the new action.
			chainTransformationContext.incomingFlows.connectTarget(enteringFlow,
					actionHandler.element);
			source.getFlowProperties(enteringFlow)
					.applySourceProperties(enteringFlow);

			for (Element parameterBinding : Elements.elements(enteringFlow,
					"ParameterBinding")) {
				ParameterHandler parameterHandler = def
						.getInputPortParameter(parameterBinding);
				// Each binding is retargeted to the matching input parameter of the new action.
				parameterBinding
						.addAttribute("target",
								parameterHandler
										.getIdAsInputOf(actionHandler));
				// In dom4j a null attribute value removes the attribute, so the passing flag is
				// dropped from retargeted bindings.
				parameterBinding.addAttribute("passing", null);
			}
		}

		// connect entering data flows
		for (EnteringDataFlowInfo enteringDataFlowInfo : source
				.getEnteringDataFlows()) {
			Element enteringDataFlow = enteringDataFlowInfo.getDataFlow();
			// clean up
			if (enteringDataFlow.getParent() != null) {
				enteringDataFlow.detach();
			}

			// recreate and reconfigure
			Element newEnteringDataFlow = markAsNewElement(enteringDataFlowInfo
					.getOriginalPhysicallySource().addElement(
							FlowType.DATA_FLOW.qualifiedName).addAttribute(
							"id", FlowType.DATA_FLOW.idGeneratorCode));

			chainTransformationContext.incomingFlows.connectTarget(
					newEnteringDataFlow, actionHandler.element);
			source.getFlowProperties(enteringDataFlow).applySourceProperties(
					newEnteringDataFlow);

			Element originalTarget = enteringDataFlowInfo
					.getOriginalFloatingTarget();
			// Attributes missing on an original binding come back as null from attributeValue and
			// so are not added to the copy.
			for (Element originalParameterBinding : Elements.elements(
					enteringDataFlow, "ParameterBinding")) {
				ParameterHandler parameterHandler = def
						.getDataInputPortParameter(originalTarget,
								originalParameterBinding);

				markAsNewElement(newEnteringDataFlow.addElement(
						"ParameterBinding")).addAttribute("id",
						"prefix:par").addAttribute("name",
						originalParameterBinding.attributeValue("name"))
						.addAttribute(
								"source",
								originalParameterBinding
										.attributeValue("source"))
						.addAttribute(
								"sourceValue",
								originalParameterBinding
										.attributeValue("sourceValue"))
						.addAttribute(
								"blank",
								originalParameterBinding.attributeValue("blank"))
						.addAttribute(
								"sourceParameterBinding",
								originalParameterBinding.attributeValue("sourceParameterBinding"))
						.addAttribute("target",
								parameterHandler.getIdAsInputOf(actionHandler));
			}
		}

		// connect exiting flows
		for (Element outputElement : def.getOutputElements()) {
			for (Element exitingFlow : source
					.getExitingFlowsBySource(outputElement)) {
				final FlowType flowType = FlowType
						.getByQualifiedName(exitingFlow.getQualifiedName());
				// Only success and error flows are expected here; data flows are handled in the
				// last loop.
				assert (FlowType.SUCCESS_FLOW == flowType || FlowType.ERROR_FLOW == flowType);

				// clean from now orphan flow
				{
					Element parent = exitingFlow.getParent();
					if (parent != null) {
						// The codeRef is read from the parent's definition before detaching,
						// because afterwards the parent is gone; it is set only when the flow has
						// none yet and sits directly under an action event element.
						if (exitingFlow.attributeValue("codeRef") == null
								&& ActionEventType
										.getByQualifiedName(parent
												.getQualifiedName()) != null) {
							exitingFlow.addAttribute(
									"codeRef",
									parent.attributeValue("definition"));
						}
						exitingFlow.detach();
					}
				}

				// track target...
				// ... and action event
				Map<Element, Element> newFlowByMasterFlow = Maps.newHashMap();
				Map<Element, ActionEventHandler> actionEventByNewFlow = Maps
						.newHashMap();
				// replicate...
				for (PortDefinitionHandler actionPortDef : def
						.getOutputPortDefinitions(outputElement, exitingFlow
								.attributeValue("codeRef", exitingFlow
										.attributeValue("code")))) {
					final ActionEventHandler actionEvent = actionHandler
							.getActionEventHandlerByDefinition(actionPortDef);

					// A port whose event has another flow type is skipped, so a success flow is
					// never copied onto an error event, nor an error flow onto a success event.
					if (flowType != actionEvent.type.flowType) {
						continue;
					}

					Element newFlow = markAsNewElement(actionEvent.element
							.addElement(flowType.qualifiedName).addAttribute(
									"id", flowType.idGeneratorCode));

					// copy component computation
					copyComponentComputations(exitingFlow, newFlow);

					// The new flow gets the same physical target that incomingFlows holds for the
					// old flow.
					final Element targetPhysically = chainTransformationContext.incomingFlows
							.getTargetPhysically(exitingFlow);

					chainTransformationContext.incomingFlows.connectTarget(
							newFlow, targetPhysically);
					source.getFlowProperties(exitingFlow).applyTargetProperties(
							newFlow);

					newFlowByMasterFlow.put(newFlow, exitingFlow);
					actionEventByNewFlow.put(newFlow, actionEvent);
				}

				// ...and now set parameters
				for (Entry<Element, Element> entry : newFlowByMasterFlow
						.entrySet()) {
					final Element masterFlow = entry.getValue();
					final Element newFlow = entry.getKey();
					final PortDefinitionHandler actionPortDef = actionEventByNewFlow
							.get(newFlow).portDefinitionHandler;

					for (Element parameterBinding : Elements.elements(
							masterFlow, "ParameterBinding")) {
						ParameterHandler parameterHandler = def
								.getOutputPortParameter(outputElement,
										actionPortDef, parameterBinding);

						// The new binding's source becomes the action's output parameter, while
						// name, target, passing and targetVariable are copied from the original.
						final Element newParameterBinding = markAsNewElement(
								newFlow.addElement("ParameterBinding"))
								.addAttribute("id", "prefix:par")
								.addAttribute("name",
										parameterBinding.attributeValue("name"))
								.addAttribute("source", parameterHandler.id)
								.addAttribute(
										"target",
										parameterBinding.attributeValue("target"))
								.addAttribute(
										"passing",
										parameterBinding
												.attributeValue("passing"))
								.addAttribute(
										"targetVariable",
										parameterBinding
												.attributeValue("targetVariable"));

						// Only bindings marked passing are recorded in the context as replaced by
						// their new binding.
						if ("true".equals(parameterBinding
								.attributeValue("passing"))) {
							chainTransformationContext
									.registerNewSourceParameterBindingIds(
											parameterBinding,
											newParameterBinding);
						}
					}
				}
			}
		}

		// connect exiting data flows
		for (ExitingDataFlowInfo exitingDataFlowInfo : source
				.getExitingDataFlows()) {
			Element exitingDataFlow = exitingDataFlowInfo.getDataFlow();
			assert FlowType.DATA_FLOW == FlowType
					.getByQualifiedName(exitingDataFlow.getQualifiedName());
			// clean up
			if (exitingDataFlow.getParent() != null) {
				exitingDataFlow.detach();
			}

			final Element originalSource = exitingDataFlowInfo
					.getOriginalFloatingSource();
			final Element originalTarget = exitingDataFlowInfo
					.getOriginalTargetPhysically();

			// Each exiting data flow becomes one new data flow per data output port of its
			// original floating source, all pointing at the original physical target.
			for (PortDefinitionHandler actionOutputPort : def
					.getDataOutputPortDefinitions(originalSource)) {

				final ActionEventHandler actionEvent = actionHandler
						.getActionEventHandlerByDefinition(actionOutputPort);

				Element newFlow = markAsNewElement(actionEvent.element
						.addElement(FlowType.DATA_FLOW.qualifiedName)
						.addAttribute("id", FlowType.DATA_FLOW.idGeneratorCode));

				chainTransformationContext.incomingFlows.connectTarget(newFlow,
						originalTarget);
				source.getFlowProperties(exitingDataFlow)
						.applyTargetProperties(newFlow);

				for (Element parameterBinding : Elements.elements(exitingDataFlow,
						"ParameterBinding")) {
					final ParameterHandler parameterHandler = def
							.getDataOutputPortParameter(originalSource,
									actionOutputPort, parameterBinding);

					final Element newParameterBinding = markAsNewElement(newFlow
							.addElement("ParameterBinding")).addAttribute("id",
							"prefix:par").addAttribute("name",
							parameterBinding.attributeValue("name"))
							.addAttribute("source", parameterHandler.id)
							.addAttribute(
									"target",
									parameterBinding.attributeValue("target"))
							.addAttribute(
									"passing",
									parameterBinding.attributeValue("passing"))
							.addAttribute(
									"targetVariable",
									parameterBinding
											.attributeValue("targetVariable"));

					// As for exiting flows, only passing bindings are registered in the context
					// with their replacement.
					if ("true".equals(parameterBinding
							.attributeValue("passing"))) {
						chainTransformationContext
								.registerNewSourceParameterBindingIds(
										parameterBinding, newParameterBinding);
					}
				}
			}
		}
	}

	/**
	 * Copies each ComponentComputation child returned by Elements.elements with only its
	 * componentId and mode attributes; other attributes and children are not carried over.
	 */
	private static void copyComponentComputations(Element masterFlow,
			Element newFlow) {
		for (Element masterCC : Elements.elements(masterFlow,
				"ComponentComputation")) {
			markAsNewElement(newFlow.addElement(masterCC.getQualifiedName()))
					.addAttribute("componentId",
							masterCC.attributeValue("componentId"))
					.addAttribute("mode", masterCC.attributeValue("mode"));
		}
	}

}
