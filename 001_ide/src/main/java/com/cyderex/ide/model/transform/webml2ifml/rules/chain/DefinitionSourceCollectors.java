/*
 * Groups WebML model elements into connected definition sources for the chain transformation to
 * IFML. collect removes a seed element from the caller's visiting set. populateDefinitionSource
 * then walks the seed's outgoing and incoming flows recursively. It pulls into the same
 * DefinitionSource every still-unvisited element reached by a non-data flow, or by a data flow
 * that touches a side-component-capable element. Flows that reach elements neither still in the
 * set nor in this source are recorded as exiting or entering flows. DefinitionSource has two
 * phases: its mutators run only before setCreated and its getters only after, and
 * finalizeDefinitionSource must then run once to record the boundary data flows.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import static com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer.FlowType.DATA_FLOW;
import static com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer.FlowType.NAVIGATION_FLOW;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.collect.Collections3;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.MFDebug;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer.FlowType;
import com.cyderex.ide.model.transform.webml2ifml.rules.AbstractNodeTransformation;
import com.cyderex.ide.model.transform.webml2ifml.rules.DefaultPropertyInfo;
import com.cyderex.ide.model.transform.webml2ifml.rules.EntranceInfo;
import com.cyderex.ide.model.transform.webml2ifml.rules.HomePropertyInfo;
import com.cyderex.ide.model.transform.webml2ifml.rules.LandmarkPropertyInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import org.dom4j.Element;

final class DefinitionSourceCollectors {

	private DefinitionSourceCollectors() {
	}

	/**
	 * Consumes elements from visitingElements, which must be non-empty; the set is left holding
	 * only unclaimed elements. With exactlyOne false, one seed and everything connected to it form
	 * the source. With exactlyOne true, seeds keep being taken until the set is empty, so every
	 * given element lands in this one source even if disconnected. Any failure from setCreated,
	 * such as a source with no input elements, is rethrown listing the input elements.
	 */
	public static DefinitionSource collect(DefinitionOptions options, Set<Element> visitingElements, ChainTransformationContext chainTransformationContext, boolean exactlyOne) {
		DefinitionSource source = new DefinitionSource(options);
		callPopulateDefinitionSource(source, visitingElements, chainTransformationContext);
		while (exactlyOne && !visitingElements.isEmpty())
			callPopulateDefinitionSource(source, visitingElements, chainTransformationContext);
		try {
			return source.setCreated();
		} catch (Exception e) {
			throw new RuntimeException("The following element(s) cannot be converted to IFML:\n" + source.getInputElementsAsString(), e);
		}
	}

	/**
	 * The seed is whatever the set's iterator yields first, so it depends on iteration order.
	 * Removing it before recursing keeps it from being visited again. An empty set makes
	 * iterator.next throw NoSuchElementException.
	 */
	private static void callPopulateDefinitionSource(DefinitionSource source, Set<Element> visitingElements, ChainTransformationContext chainTransformationContext) {
		Iterator<Element> iterator = visitingElements.iterator();
		Element element = iterator.next();
		iterator.remove();
		populateDefinitionSource(element, source, visitingElements, chainTransformationContext);
	}

	/**
	 * Adds element to source and recursively claims its neighbours. An element is always removed
	 * from visitingElements before it is passed here, and that, together with the
	 * elements.contains checks, stops cycles in the flow graph from recursing forever. Recursion
	 * depth grows with the length of a connected chain.
	 */
	private static void populateDefinitionSource(Element element, DefinitionSource source, Set<Element> visitingElements, ChainTransformationContext chainTransformationContext) {

		String elementQualifiedName = element.getQualifiedName();
		// Debug mode only: the element and every pending element must be a SetContextEvent, an
		// Action, or a child of an Operations container.
		if (ChainTransformation.DEBUG) {
			Preconditions.checkArgument("SetContextEvent".equals(elementQualifiedName) || "Action".equals(elementQualifiedName) || "Operations".equals(element.getParent().getQualifiedName()),
					"Invalid element %s", element);
			for (Element elementToVisit : visitingElements) {
				String qualifiedName = elementToVisit.getQualifiedName();
				Preconditions.checkArgument("SetContextEvent".equals(qualifiedName) || "Action".equals(qualifiedName)
						|| "Operations".equals(elementToVisit.getParent().getQualifiedName()), "Invalid element to visit %s", elementToVisit);

			}
		}

		source.addElement(element);
		// Entrance elements are also registered as input elements, each with its EntranceInfo.
		if (isEntranceElement(element, chainTransformationContext))
			source.addEntranceElement(element, chainTransformationContext);
		// The guard keeps setHasIfmlIntruders, which rejects a second call, to at most one call
		// per source.
		if (!source.fHasIfmlIntruders && ChainTransformationHelper.isIfmlIntruderElement(element))
			source.setHasIfmlIntruders();
		if ("Action".equals(elementQualifiedName)) {
			source.incrementActionsCount();
		}
		Element sourceLogically = WebML2IFMLTransformerHelper.toLogically(element);
		boolean elementIsSideComponent = WebML2IFMLTransformerHelper.isSideComponentCapable(element);
		assert element == sourceLogically;

		Set<Element> exitingDataFlow = Sets.newHashSet();

		// exiting flows

		for (Element exitingFlow : AbstractNodeTransformation.collectOutgoingFlowsLogically(element)) {
			Element targetLogically = chainTransformationContext.incomingFlows.getTargetLogically(exitingFlow);
			FlowType flowType = FlowType.getByQualifiedName(exitingFlow.getQualifiedName());
			if (flowType == DATA_FLOW) {
				// data flows are handled after this loop, as we need to
				// know what is inside the source
				exitingDataFlow.add(exitingFlow);
			} else {
				// A non-data flow to an unclaimed target pulls that target into this source. A
				// target already in this source needs nothing. Any other target belongs to another
				// source or was never in the set, so the flow is recorded as exiting.
				if (visitingElements.remove(targetLogically))
					populateDefinitionSource(targetLogically, source, visitingElements, chainTransformationContext);
				else if (!source.elements.contains(targetLogically)) {
					Element targetPhysically = chainTransformationContext.incomingFlows.getTargetPhysically(exitingFlow);
					source.addExitingFlow(exitingFlow, sourceLogically, targetLogically, targetPhysically);
				}
			}
		}

		// data flows - only the ones from/to side-components (we need to push in the source the target of the flow)

		for (Element exitingFlow : exitingDataFlow) {
			Element targetLogically = chainTransformationContext.incomingFlows.getTargetLogically(exitingFlow);
			boolean targetIsSideComponent = WebML2IFMLTransformerHelper.isSideComponentCapable(targetLogically);
			// Data flows between two elements that are not side-component-capable are skipped
			// here; finalizeDefinitionSource records those that leave the source.
			if (!targetIsSideComponent && !elementIsSideComponent)
				continue;
			// Targets already claimed, by this source or by another, are left alone.
			if (!visitingElements.remove(targetLogically))
				continue;
			// A side-component target is added bare: it is not recursed into, so its own flows,
			// entrance status and action count are not examined. When the current element is the
			// side component, the target is a full element and is populated recursively. The
			// asserts expect at most one end to be side-component-capable.
			if (targetIsSideComponent) {
				assert !elementIsSideComponent;
				source.addElement(targetLogically);
			} else {
				assert elementIsSideComponent && !targetIsSideComponent;
				populateDefinitionSource(targetLogically, source, visitingElements, chainTransformationContext);
			}
		}

		// entering flows

		Set<Element> enteringDataFlow = Sets.newHashSet();
		for (Element enteringFlow : chainTransformationContext.incomingFlows.getIncomingFlowsLogically(element)) {
			// A flow element is a child of its source element, so the logical source is derived
			// from the flow's parent.
			Element sourceElement = WebML2IFMLTransformerHelper.toLogically(enteringFlow.getParent());
			Element targetLogically = chainTransformationContext.incomingFlows.getTargetLogically(enteringFlow);
			FlowType flowType = FlowType.getByQualifiedName(enteringFlow.getQualifiedName());
			if (flowType == DATA_FLOW) {
				// data flows are handled after this loop, as we need to
				// know what is inside the source
				enteringDataFlow.add(enteringFlow);
			} else {
				// Mirrors the exiting case. An entering flow from an element not in this source
				// makes the current element an input element of the source.
				if (visitingElements.remove(sourceElement))
					populateDefinitionSource(sourceElement, source, visitingElements, chainTransformationContext);
				else if (!source.elements.contains(sourceElement)) {
					assert WebML2IFMLTransformerHelper.toLogically(element) == targetLogically;
					source.addEnteringFlow(enteringFlow, sourceElement, targetLogically, chainTransformationContext);
				}

			}
		}

		// data flows - only the ones from/to side-components (we need to push in the source the source of the flow)

		for (Element enteringFlow : enteringDataFlow) {
			Element sourceElement = WebML2IFMLTransformerHelper.toLogically(enteringFlow.getParent());
			boolean sourceIsSideComponent = WebML2IFMLTransformerHelper.isSideComponentCapable(sourceElement);
			// Mirrors the exiting data-flow loop, claiming the flow's source instead of its
			// target.
			if (!sourceIsSideComponent && !elementIsSideComponent)
				continue;
			if (!visitingElements.remove(sourceElement))
				continue;
			if (sourceIsSideComponent) {
				assert !elementIsSideComponent;
				source.addElement(sourceElement);
			} else {
				assert elementIsSideComponent && !sourceIsSideComponent;
				populateDefinitionSource(sourceElement, source, visitingElements, chainTransformationContext);
			}
		}
	}

	/**
	 * True when the element carries a landmark, default or home property, or is a runtime
	 * entrance. The checks run in that order, so the flow scan in isRuntimeEntrance runs only when
	 * none of the properties is present.
	 */
	private static boolean isEntranceElement(Element element, ChainTransformationContext chainTransformationContext) {
		if (LandmarkPropertyInfo.get(element) != null)
			return true;
		if (DefaultPropertyInfo.get(element) != null)
			return true;
		if (HomePropertyInfo.get(element) != null)
			return true;
		if (isRuntimeEntrance(element, chainTransformationContext))
			return true;
		return false;
	}

	/**
	 * A runtime entrance is not side-component-capable and has only data flows among its incoming
	 * flows, which includes having no incoming flows at all. Example: an Action reached only by a
	 * data flow counts; one reached by any other flow type does not.
	 */
	private static boolean isRuntimeEntrance(Element element, ChainTransformationContext chainTransformationContext) {
		if (WebML2IFMLTransformerHelper.isSideComponentCapable(element))
			return false;
		for (Element incomingFlow : chainTransformationContext.incomingFlows.getIncomingFlowsLogically(element)) {
			FlowType flowType = FlowType.getByQualifiedName(incomingFlow.getQualifiedName());
			assert flowType != null;
			if (FlowType.DATA_FLOW == flowType)
				continue;
			return false;
		}
		return true;
	}

	/**
	 * Accumulates one source's elements and boundary flows. created separates the building phase,
	 * in which the private add and set methods work, from the read phase, in which the package
	 * getters work. checkStatus throws UnsupportedOperationException in the wrong phase. Data
	 * flows to or from elements that are not side-component-capable are the exception: they are
	 * accepted only after creation and before populatedDataFlows is set.
	 */
	final static class DefinitionSource {
		
		private boolean created;
		/**
		 * Set once by finalizeDefinitionSource; it enables the data-flow getters and closes
		 * further data-flow additions.
		 */
		private boolean populatedDataFlows;
		
		private final DefinitionOptions fOptions;
		private boolean fHasIfmlIntruders;
		private int fActionsCount;
		/**
		 * Every element claimed by this source, including side components added without recursion.
		 */
		private final Set<Element> elements;
		private final Set<Element> entranceElements;
		/**
		 * Entrance elements plus the logical targets of building-phase entering flows; setCreated
		 * requires at least one.
		 */
		private final Set<Element> inputElements;
		/**
		 * Filled together with fOriginalParentLogicallyByInputElement in registerInputElement, so
		 * both maps are keyed by the input elements.
		 */
		private final Map<Element, EntranceInfo> entranceInfoByInputElement;
		private final Map<Element, Element> fOriginalParentLogicallyByInputElement;
		/**
		 * Stays null until the first read-phase checkStatus binds it to the key set of
		 * exitingFlowsByFloatingSource.
		 */
		private Set<Element> outputElements;
		private final Set<Element> exitingFlows;
		private final Set<ExitingDataFlowInfo> exitingDataFlowInfoSet;
		/**
		 * Building-phase exiting flows, grouped by the logical element inside the source that they
		 * leave from; its keys are the output elements.
		 */
		private final Multimap<Element, Element> exitingFlowsByFloatingSource;
		/**
		 * Holds every exiting flow, including the data flows added after creation, grouped by flow
		 * type.
		 */
		private final Multimap<FlowType, Element> exitingFlowsByFlowType;
		private final Set<Element> enteringFlows;
		private final Set<EnteringDataFlowInfo> enteringDataFlowInfoSet;
		/**
		 * Building-phase entering flows, grouped by the logical element inside the source that
		 * they reach.
		 */
		private final Multimap<Element, Element> enteringFlowsByFloatingTarget;
		/**
		 * One FlowProperties per recorded exiting or entering flow; registerFlowProperties rejects
		 * a second registration of the same flow.
		 */
		private final Map<Element, FlowProperties> flowPropertiesByFlow;
		/**
		 * Cached by getName once computed.
		 */
		private String name;
		/**
		 * Shared by all instances and used only for fallback names.
		 */
		private static Random randomNumberGenerator = new Random();
		{
			elements = Sets.newHashSet();
			entranceElements = Sets.newHashSet();
			inputElements = Sets.newHashSet();
			entranceInfoByInputElement = Maps.newHashMap();
			fOriginalParentLogicallyByInputElement = Maps.newHashMap();
			exitingFlows = Sets.newHashSet();
			exitingDataFlowInfoSet = Sets.newHashSet();
			exitingFlowsByFloatingSource = HashMultimap.create();
			exitingFlowsByFlowType = HashMultimap.create();
			enteringFlows = Sets.newHashSet();
			enteringDataFlowInfoSet = Sets.newHashSet();
			enteringFlowsByFloatingTarget = HashMultimap.create();
			flowPropertiesByFlow = Maps.newHashMap();
			name = null;
		}

		private DefinitionSource(DefinitionOptions options) {
			this.fOptions = options;
		}

		/**
		 * Reads inputElements directly, without checkStatus, so collect can build its error
		 * message in either phase.
		 */
		private String getInputElementsAsString() {
			StringBuilder sb = new StringBuilder();
			for (Element inputElement : inputElements)
				sb.append(MFDebug.getDebugString(inputElement) + "\n");
			return sb.toString();
		}

		/**
		 * Ends the building phase. created is set before the check, so even when this throws the
		 * source cannot return to building. getInputElements is the first read-phase call and
		 * binds outputElements. A source whose elements yielded no entrance element and no
		 * entering flow has no input elements and is rejected; the debug strings are sorted so the
		 * message has a fixed order.
		 */
		private DefinitionSource setCreated() {
			checkStatus(false);
			this.created = true;
			if (getInputElements().isEmpty()) {
				List<String> lines = Lists.newArrayList();
				for (Element e : elements)
					lines.add("\n" + MFDebug.getDebugString(e));
				Collections.sort(lines);
				throw new RuntimeException("Missing input elements for (" + elements.size() + ") elements:" + lines);
			}
			// Each input element gets its EntranceInfo in registerInputElement, so the two key
			// sets match.
			assert entranceInfoByInputElement.keySet().equals(inputElements);
			return this;
		}

		/**
		 * initDone names the phase the caller requires: false for building, true for reading. Each
		 * read-phase call also checks that the source is non-empty. It then either binds
		 * outputElements or, with assertions enabled, verifies that the binding still matches.
		 */
		private void checkStatus(boolean initDone) {
			if (created != initDone)
				throw new UnsupportedOperationException("Invalid state " + created + " instead of " + initDone);
			if (created) {
				Preconditions.checkState(!elements.isEmpty());
				if (outputElements == null)
					outputElements = exitingFlowsByFloatingSource.keySet();
				else
					assert outputElements.equals(exitingFlowsByFloatingSource.keySet());
			}
		}

		private DefinitionSource addElement(Element element) {
			checkStatus(false);
			// Adding a null or duplicate element fails with IllegalStateException.
			Preconditions.checkState(element != null && !elements.contains(element));
			this.elements.add(element);
			return this;
		}

		private DefinitionSource addEntranceElement(Element entranceElement, ChainTransformationContext chainTransformationContext) {
			checkStatus(false);
			Preconditions.checkState(entranceElement != null && !entranceElements.contains(entranceElement));
			entranceElements.add(entranceElement);
			registerInputElement(entranceElement, chainTransformationContext);
			return this;
		}

		/**
		 * The flow type and the target decide the phase. A data flow to a target that is not
		 * side-component-capable is accepted only in the read phase, before populatedDataFlows is
		 * set, and goes to exitingDataFlowInfoSet. Any other flow needs the building phase and
		 * becomes an exiting flow keyed by its logical source, which makes that source an output
		 * element. Either way the flow is indexed by type and gets its FlowProperties.
		 */
		private DefinitionSource addExitingFlow(Element flow, Element sourceLogically, Element targetLogically, Element originalTargetPhysically) {
			assert sourceLogically != null;
			assert targetLogically != null;
			assert originalTargetPhysically != null;
			FlowType flowType = FlowType.getByQualifiedName(flow.getQualifiedName());
			assert flowType != null && flowType != NAVIGATION_FLOW;
			// exitingFlows holds only building-phase flows, so this check does not catch repeated
			// data flows; registerFlowProperties rejects those instead.
			Preconditions.checkState(!exitingFlows.contains(flow));
			exitingFlowsByFlowType.put(flowType, flow);
			if (DATA_FLOW == flowType && !WebML2IFMLTransformerHelper.isSideComponentCapable(targetLogically)) {
				checkStatus(true);
				Preconditions.checkState(!populatedDataFlows);
				exitingDataFlowInfoSet.add(new ExitingDataFlowInfo(flow, sourceLogically, targetLogically, originalTargetPhysically));
			} else {
				checkStatus(false);
				exitingFlows.add(flow);
				exitingFlowsByFloatingSource.put(sourceLogically, flow);
			}
			registerFlowProperties(flow);
			return this;
		}

		/**
		 * The same phase split as addExitingFlow, decided by the logical source end. A
		 * building-phase entering flow also makes its logical target an input element.
		 */
		private DefinitionSource addEnteringFlow(Element flow, Element sourceLogically, Element targetLogically, ChainTransformationContext chainTransformationContext) {
			assert targetLogically != null;
			FlowType flowType = FlowType.getByQualifiedName(flow.getQualifiedName());
			assert flowType != null;
			Preconditions.checkState(!enteringFlows.contains(flow));
			if (DATA_FLOW == flowType && !WebML2IFMLTransformerHelper.isSideComponentCapable(sourceLogically)) {
				checkStatus(true);
				Preconditions.checkState(!populatedDataFlows);
				enteringDataFlowInfoSet.add(new EnteringDataFlowInfo(flow, targetLogically));
			} else {
				checkStatus(false);
				enteringFlows.add(flow);
				enteringFlowsByFloatingTarget.put(targetLogically, flow);
				registerInputElement(targetLogically, chainTransformationContext);
			}
			registerFlowProperties(flow);
			return this;
		}

		private void registerFlowProperties(Element flow) {
			assert flow != null;
			Preconditions.checkState(!flowPropertiesByFlow.containsKey(flow));
			flowPropertiesByFlow.put(flow, new FlowProperties(flow));
		}

		/**
		 * Can run several times for one element: once as an entrance and once per entering flow.
		 * The set and maps absorb the repeats. The logical parent skips a ViewComponents,
		 * Operations or Events container to reach its owner, and every registration must yield the
		 * same parent. EntranceInfo is recomputed and overwritten each time.
		 */
		private void registerInputElement(Element inputElement, ChainTransformationContext chainTransformationContext) {
			inputElements.add(inputElement);

			Element parent = inputElement.getParent();
			String parentQualifiedName = parent.getQualifiedName();
			if ("ViewComponents".equals(parentQualifiedName) || "Operations".equals(parentQualifiedName) || "Events".equals(parentQualifiedName))
				parent = parent.getParent();
			assert parent != null;
			if (!fOriginalParentLogicallyByInputElement.containsKey(inputElement))
				fOriginalParentLogicallyByInputElement.put(inputElement, parent);
			else
				Preconditions.checkState(parent == fOriginalParentLogicallyByInputElement.get(inputElement));

			boolean isRuntimeEntrance = isRuntimeEntrance(inputElement, chainTransformationContext);
			EntranceInfo info = EntranceInfo.get(inputElement, isRuntimeEntrance);
			entranceInfoByInputElement.put(inputElement, info);
		}

		private DefinitionSource incrementActionsCount() {
			checkStatus(false);
			++fActionsCount;
			return this;
		}

		private DefinitionSource setHasIfmlIntruders() {
			checkStatus(false);
			Preconditions.checkState(!fHasIfmlIntruders);
			fHasIfmlIntruders = true;
			return this;
		}

		DefinitionOptions getOptions() {
			return fOptions;
		}

		boolean hasIfmlIntruders() {
			checkStatus(true);
			return fHasIfmlIntruders;
		}

		int getActionsCount() {
			checkStatus(true);
			return fActionsCount;
		}

		Collection<Element> getElements() {
			checkStatus(true);
			return Collections.unmodifiableSet(elements);
		}

		Collection<Element> getEntranceElements() {
			checkStatus(true);
			return Collections.unmodifiableSet(entranceElements);
		}

		Collection<Element> getInputElements() {
			checkStatus(true);
			return Collections.unmodifiableSet(inputElements);
		}

		/**
		 * The assertion catches non-input elements; a missing entry is reported with the element's
		 * id.
		 */
		EntranceInfo getEntranceInfo(Element inputElement) {
			checkStatus(true);
			assert inputElement != null && inputElements.contains(inputElement);
			EntranceInfo info = entranceInfoByInputElement.get(inputElement);
			if (info == null)
				throw new RuntimeException("Missing " + EntranceInfo.class.getName() + " for input element with id='" + inputElement.attributeValue("id") + "'");
			return info;
		}

		Element getOriginalParentLogically(Element inputElement) {
			checkStatus(true);
			Element parent = fOriginalParentLogicallyByInputElement.get(inputElement);
			assert parent != null;
			return parent;
		}

		/**
		 * The distinct logical sources of the exiting flows recorded during building.
		 */
		Collection<Element> getOutputElements() {
			checkStatus(true);
			return Collections.unmodifiableSet(outputElements);
		}

		/**
		 * Unlike the other getters, this works in either phase.
		 */
		FlowProperties getFlowProperties(Element flow) {
			FlowProperties flowProperties = flowPropertiesByFlow.get(flow);
			assert flowProperties != null;
			return flowProperties;
		}

		Collection<Element> getExitingFlowsByType(FlowType flowType) {
			checkStatus(true);
			assert flowType != null;
			// Returns an empty collection for a type with no exiting flows.
			return exitingFlowsByFlowType.get(flowType);
		}

		Collection<Element> getExitingFlowsBySource(Element sourceLogically) {
			checkStatus(true);
			// TODO assertion - output elements contains this element
			return exitingFlowsByFloatingSource.get(sourceLogically);
		}

		Collection<ExitingDataFlowInfo> getExitingDataFlows() {
			checkStatus(true);
			Preconditions.checkState(populatedDataFlows);
			return Collections.unmodifiableSet(exitingDataFlowInfoSet);
		}

		Collection<EnteringDataFlowInfo> getEnteringDataFlows() {
			checkStatus(true);
			Preconditions.checkState(populatedDataFlows);
			return Collections.unmodifiableSet(enteringDataFlowInfoSet);
		}

		Collection<Element> getEnteringFlowsByTarget(Element targetLogically) {
			checkStatus(true);
			// The target must have entering flows or be an entrance element; for an entrance
			// element without entering flows the result is empty.
			Preconditions.checkState(enteringFlowsByFloatingTarget.containsKey(targetLogically) || entranceElements.contains(targetLogically));
			return enteringFlowsByFloatingTarget.get(targetLogically);
		}

		/**
		 * Computed once and cached. It first uses the input elements' names, without
		 * action-definition lookup, and returns a non-empty result at once. Otherwise it retries
		 * over all elements, this time letting unnamed Actions borrow their definition's name. As
		 * a last resort it builds "Source " plus a random number in upper-case hex. Example: input
		 * elements named "Cart" and "Add" give "Add Cart".
		 */
		String getName(final ChainTransformationContext chainTransformationContext) {
			checkStatus(true);
			if (name == null) {
				if (inputElements.size() == 1)
					name = getElementName(inputElements.iterator().next(), chainTransformationContext, false);
				else
					name = getName(inputElements, chainTransformationContext, false);
				if (!Strings.isNullOrEmpty(name))
					return name;
				if (Strings.isNullOrEmpty(name))
					name = getName(elements, chainTransformationContext, true);
				if (Strings.isNullOrEmpty(name))
					name = "Source " + Integer.toString(Math.abs(randomNumberGenerator.nextInt()), 16).toUpperCase();
			}
			return name;
		}

		/**
		 * Sorts by own name, then qualified name, then id, then hash code, so same-named elements
		 * still get an order. The names are joined with single spaces and trimmed. Sorting always
		 * ignores action definitions, even when the appended names use them. Without definition
		 * lookup, unnamed elements sort first because the empty name compares lowest. For names
		 * "B", "" and "A", the buffer is " A B ", which trims to "A B".
		 */
		private static String getName(Set<Element> set, final ChainTransformationContext chainTransformationContext,final boolean useActionDefinitionName) {
			StringBuilder sb = new StringBuilder();
			for (Element inputElement : Collections3.getSorted(set, new Comparator<Element>() {
				@Override
				public int compare(Element o1, Element o2) {
					String name1 = DefinitionSource.getElementName(o1, chainTransformationContext, false);
					String name2 = DefinitionSource.getElementName(o2, chainTransformationContext, false);
					int c = name1.compareTo(name2);
					if (c == 0) {
						name1 = o1.getQualifiedName();
						name2 = o2.getQualifiedName();
						c = name1.compareTo(name2);
						if (c == 0) {
							name1 = o1.attributeValue("id", "");
							name2 = o2.attributeValue("id", "");
							c = name1.compareTo(name2);
							if (c == 0)
								c = o1.hashCode() - o2.hashCode();
						}
					}
					return c;
				}
			}))
				sb.append(getElementName(inputElement, chainTransformationContext, useActionDefinitionName) + ' ');
			return sb.toString().trim();
		}

		/**
		 * Returns the name attribute, or an empty string when it is absent or empty. Only when
		 * asked does an unnamed Action take the name of the element its definition attribute
		 * refers to. That element is looked up through the context and, failing that, by an XPath
		 * search of the document for a matching id; the lookup recurses with the same flag.
		 */
		private static String getElementName(Element element, ChainTransformationContext chainTransformationContext,boolean useActionDefinitionName) {
			String name = element.attributeValue("name", "");
			if (!Strings.isNullOrEmpty(name))
				return name;
			if ("Action".equals(element.getQualifiedName()) && useActionDefinitionName) {
				String definitionId = element.attributeValue("definition");
				if (!Strings.isNullOrEmpty(definitionId)) {
					Optional<Element> op = chainTransformationContext.getElementById(definitionId);
					Element def = null;
					if (op.isPresent())
						def = op.get();
					else
						def = Elements.selectSingleElement(element, "//*[string(@id) = '" + definitionId + "']");
					if (def != null)
						return getElementName(def, chainTransformationContext,useActionDefinitionName);
				}
			}
			return name;
		}

		/**
		 * Always returns null once the read-phase check passes.
		 */
		@Nullable
		DefinitionSourceHash getDefinitionSourceHash(){
			checkStatus(true);
			return null;
		}
		
		/**
		 * Second step after creation: records each data flow that crosses the source boundary, in
		 * either direction. Flows whose far end is inside the source are internal and skipped.
		 * Must run exactly once; until it has run, the data-flow getters throw
		 * IllegalStateException.
		 */
		public void finalizeDefinitionSource(ChainTransformationContext chainTransformationContext) {
			checkStatus(true);

			for (Element element : elements) {
				Element sourceLogically = WebML2IFMLTransformerHelper.toLogically(element);

				// populate exiting data flows towards elements outside this source

				for (Element exitingFlow : AbstractNodeTransformation.collectOutgoingFlowsLogically(element)) {
					FlowType flowType = FlowType.getByQualifiedName(exitingFlow.getQualifiedName());
					if (flowType != DATA_FLOW)
						continue;
					Element targetLogically = chainTransformationContext.incomingFlows.getTargetLogically(exitingFlow);
					if (elements.contains(targetLogically))
						continue;
					Element targetPhysically = chainTransformationContext.incomingFlows.getTargetPhysically(exitingFlow);
					addExitingFlow(exitingFlow, sourceLogically, targetLogically, targetPhysically);
				}

				// populate entering data flows from elements outside this source

				for (Element enteringFlow : chainTransformationContext.incomingFlows.getIncomingFlowsLogically(element)) {
					FlowType flowType = FlowType.getByQualifiedName(enteringFlow.getQualifiedName());
					if (flowType != DATA_FLOW)
						continue;
					Element sourceElement = WebML2IFMLTransformerHelper.toLogically(enteringFlow.getParent());
					if (elements.contains(sourceElement))
						continue;
					Element targetLogically = chainTransformationContext.incomingFlows.getTargetLogically(enteringFlow);
					addEnteringFlow(enteringFlow, sourceElement, targetLogically, chainTransformationContext);
				}

			}

			// A repeat call fails here, after the loops have run.
			Preconditions.checkState(!populatedDataFlows);
			populatedDataFlows = true;
		}
	}

	/**
	 * Describes a data flow leaving a source: the flow itself plus its logical and physical source
	 * and target. The physical source is the flow's parent element, and the asserts tie each
	 * logical end to toLogically of its physical end.
	 */
	static final class ExitingDataFlowInfo {

		private final Element dataFlow;
		private final Element originalFloatingSource;
		private final Element originalSourcePhysically;
		private final Element originalFloatingTarget;
		private final Element originalTargetPhysically;

		private ExitingDataFlowInfo(Element dataFlow, Element originalFloatingSource, Element originalFloatingTarget, Element originalTargetPhysically) {
			this.dataFlow = dataFlow;
			this.originalFloatingSource = originalFloatingSource;
			this.originalSourcePhysically = dataFlow.getParent();
			this.originalFloatingTarget = originalFloatingTarget;
			this.originalTargetPhysically = originalTargetPhysically;
			assert FlowType.getByQualifiedName(dataFlow.getQualifiedName()) == FlowType.DATA_FLOW;
			assert originalSourcePhysically != null;
			assert originalFloatingSource != null && originalFloatingSource == WebML2IFMLTransformerHelper.toLogically(originalSourcePhysically);
			assert originalTargetPhysically != null;
			assert originalFloatingTarget != null && originalFloatingTarget == WebML2IFMLTransformerHelper.toLogically(originalTargetPhysically);
		}

		Element getDataFlow() {
			return dataFlow;
		}

		Element getOriginalFloatingSource() {
			return originalFloatingSource;
		}

		public Element getOriginalSourcePhysically() {
			return originalSourcePhysically;
		}

		Element getOriginalFloatingTarget() {
			return originalFloatingTarget;
		}

		public Element getOriginalTargetPhysically() {
			return originalTargetPhysically;
		}
	}

	/**
	 * Keeps the flow, its logical target inside the source and its physical source, which is the
	 * flow's parent. Construction fails when that parent is a Page element.
	 */
	static final class EnteringDataFlowInfo {

		private final Element dataFlow;
		private final Element originalPhysicallySource;
		private final Element originalFloatingTarget;

		private EnteringDataFlowInfo(Element dataFlow, Element originalFloatingTarget) {
			this.dataFlow = dataFlow;
			this.originalFloatingTarget = originalFloatingTarget;
			assert FlowType.getByQualifiedName(dataFlow.getQualifiedName()) == FlowType.DATA_FLOW;
			assert originalFloatingTarget != null;
			this.originalPhysicallySource = dataFlow.getParent();
			String sourceParentQualifiedName = originalPhysicallySource.getQualifiedName();
			if ("Page".equals(sourceParentQualifiedName))
				throw new RuntimeException("A page cannot be source of a data flow (flow id='" + dataFlow.attributeValue("id") + "')");
		}

		Element getDataFlow() {
			return dataFlow;
		}

		Element getOriginalFloatingTarget() {
			return originalFloatingTarget;
		}

		Element getOriginalPhysicallySource() {
			return originalPhysicallySource;
		}
	}

	
	/**
	 * The static initializer calls MFDebugHelper.printOutPending when the class is initialized.
	 * DISABLED is a compile-time constant, so reading it does not trigger that initialization.
	 */
	static abstract class DefinitionSourceHash {
		final static boolean DISABLED = true;
		static {
			MFDebugHelper.printOutPending();
		}
	}
}
