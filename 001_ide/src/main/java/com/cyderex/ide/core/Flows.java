package com.cyderex.ide.core;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IActionFlow;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IInteractionFlow;
import com.cyderex.ide.model.ILayoutElement;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISourceActionFlowElement;
import com.cyderex.ide.model.ISourceDataFlowElement;
import com.cyderex.ide.model.ISourceErrorFlowElement;
import com.cyderex.ide.model.ISourceInteractionFlowElement;
import com.cyderex.ide.model.ISourceNavigationFlowElement;
import com.cyderex.ide.model.ISourceParameterFlowElement;
import com.cyderex.ide.model.ISourceSuccessFlowElement;
import com.cyderex.ide.model.ISuccessFlow;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility functions related to flows.
 */
public final class Flows {

	/**
	 * PHYSICALLY looks only at the element itself. LOGICALLY also looks at its boundary elements.
	 * DEEPLY recurses into all descendants. Incoming-flow collection rejects PHYSICALLY and has
	 * its own public method for it.
	 */
	public static enum Mode {
		PHYSICALLY, LOGICALLY, DEEPLY
	}

	/**
	 * Utility functions on flows retrieval.
	 */
	private static final class _Functions {

		/**
		 * Retrieves flows coming into a given element.
		 */
		private static final Function<IMFElement, List<IParameterFlow>> ALL_FLOWS = new Function<IMFElement, List<IParameterFlow>>() {

			// An element without an id has no incoming flows to look up, so this returns an empty
			// immutable list and makes no query.
			public List<IParameterFlow> apply(IMFElement input) {
				String id = input.valueOf("@id");
				if (Strings.isNullOrEmpty(id)) {
					return ImmutableList.of();
				}
				// For example, id "page1" yields the expression key('allIncomingFlows','page1').
				return input.selectElements(new StringBuilder()
						.append("key('allIncomingFlows','").append(id).append("')").toString());
			}

		};

	}



	/**
	 * Utility functions on predicate management.
	 */
	private static final class _Predicates {

		/**
		 * A generic stopping predicate that prevents traversing of layout
		 * elements. This is useful when collecting incoming flows as layout
		 * elements should not be descended.
		 */
		private static final Predicate<IMFElement> STOPPING_PREDICATE = new Predicate<IMFElement>() {

			public boolean apply(IMFElement input) {
				return input instanceof ILayoutElement;
			}

		};

	}

	/**
	 * Flow predicates for each kind of flow.
	 */
	private static final class _FlowPredicates {

		/**
		 * Each predicate pairs a flow type with the source interface that can own it. PHYSICALLY
		 * mode checks canContainFlows first, so children of other elements are never scanned.
		 */
		private static final FlowPredicate IS_FLOW = new FlowPredicate() {

			public boolean isValidFlow(IMFElement flow) {
				return flow instanceof IParameterFlow;
			}

			public boolean canContainFlows(IMFElement parent) {
				return parent instanceof ISourceParameterFlowElement;
			}

		};

		private static final FlowPredicate IS_INTERACTION_FLOW = new FlowPredicate() {

			public boolean isValidFlow(IMFElement flow) {
				return flow instanceof IInteractionFlow;
			}

			public boolean canContainFlows(IMFElement parent) {
				return parent instanceof ISourceInteractionFlowElement;
			}

		};


		private static final FlowPredicate IS_ACTION_FLOW = new FlowPredicate() {

			public boolean isValidFlow(IMFElement flow) {
				return flow instanceof IActionFlow;
			}

			public boolean canContainFlows(IMFElement parent) {
				return parent instanceof ISourceActionFlowElement;
			}

		};

		private static final FlowPredicate IS_DATA_FLOW = new FlowPredicate() {

			public boolean isValidFlow(IMFElement flow) {
				return flow instanceof IDataFlow;
			}

			public boolean canContainFlows(IMFElement parent) {
				return parent instanceof ISourceDataFlowElement;
			}

		};

		private static final FlowPredicate IS_NAVIGATION_FLOW = new FlowPredicate() {

			public boolean isValidFlow(IMFElement flow) {
				return flow instanceof INavigationFlow;
			}

			public boolean canContainFlows(IMFElement parent) {
				return parent instanceof ISourceNavigationFlowElement;
			}

		};

		private static final FlowPredicate IS_SUCCESS_FLOW = new FlowPredicate() {

			public boolean isValidFlow(IMFElement flow) {
				return flow instanceof ISuccessFlow;
			}

			public boolean canContainFlows(IMFElement parent) {
				return parent instanceof ISourceSuccessFlowElement;
			}

		};

		private static final FlowPredicate IS_ERROR_FLOW = new FlowPredicate() {

			public boolean isValidFlow(IMFElement flow) {
				return flow instanceof IErrorFlow;
			}

			public boolean canContainFlows(IMFElement parent) {
				return parent instanceof ISourceErrorFlowElement;
			}

		};

	}

	/**
	 * Utility predicate interface for flows
	 */
	private static interface FlowPredicate {

		/**
		 * Decides whether a child element is collected. Every implementation tests a subtype of
		 * IParameterFlow.
		 */
		public boolean isValidFlow(IMFElement flow);

		/**
		 * Gates whether the element's children are examined at all.
		 */
		public boolean canContainFlows(IMFElement parent);

	}

	/**
	 * Collects all incoming flows into a given {@link IMFElement}.
	 * 
	 * @param element
	 *            the element to start from.
	 * @param retriever
	 *            a {@link Function} which returns incoming flows for a given
	 *            {@link IMFElement}.
	 * @param stoppingPredicate
	 *            a {@link Predicate} on when to stop searching incoming flows.
	 * @param mode
	 *            the searching strategy.
	 */
	private static final void doCollectIncomingFlows(@Nonnull Collection<IParameterFlow> collection,
			@Nonnull IMFElement element, @Nonnull Function<IMFElement, List<IParameterFlow>> retriever,
			@Nullable Predicate<IMFElement> stoppingPredicate, @Nonnull Mode mode) {
		// This runs only with assertions enabled. Otherwise a null surfaces later as a
		// NullPointerException.
		assert element != null && retriever != null && collection != null;
		// The stop check runs before the mode dispatch, so a layout element returns quietly even
		// in PHYSICALLY mode.
		if (stoppingPredicate != null && stoppingPredicate.apply(element)) {
			return;
		}
		// getIncomingFlowsPhysically calls ALL_FLOWS directly and never reaches this branch.
		if (mode == Mode.PHYSICALLY) {
			throw new RuntimeException("Use getIncomingFlowsPhysically instead!");
		} else if (mode == Mode.LOGICALLY) {
			// A boundary container contributes only the flows into its boundary elements, not the
			// flows into itself.
			if (element instanceof IBoundaryElementsContainer) {
				for (IBoundaryElement boundaryElement : ((IBoundaryElementsContainer) element).getBoundaryElementList()) {
					// The retriever argument is used only here. The other branches always use
					// ALL_FLOWS.
					collection.addAll(retriever.apply(boundaryElement));
				}
			} else {
				Preconditions.checkNotNull(element);
				collection.addAll(_Functions.ALL_FLOWS.apply(element));
			}
		} else if (mode == Mode.DEEPLY) {
			// The stopping predicate is re-applied to every child, so a layout subtree is skipped
			// whole.
			collection.addAll(_Functions.ALL_FLOWS.apply(element));
			for (IMFElement child : element.selectElements("*")) {
				doCollectIncomingFlows(collection, child, retriever, stoppingPredicate, mode);
			}
		} else {
			// A null mode also ends here, because every == test fails, and the message reads
			// "Unsupported mode null".
			throw new RuntimeException(new StringBuilder().append("Unsupported mode ").append(mode).toString());
		}
	}

	/**
	 * The cast is unchecked. The caller's T must match what the retriever returns. The result is a
	 * fresh list in traversal order.
	 */
	private static final <T extends IParameterFlow> Collection<T> collectIncomingFlows(@Nonnull IMFElement element,
			@Nonnull Function<IMFElement, List<IParameterFlow>> retriever,
			@Nullable Predicate<IMFElement> stoppingPredicate, @Nonnull Mode mode) {
		Collection<IParameterFlow> collection = Lists.newArrayList();
		doCollectIncomingFlows(collection, element, retriever, stoppingPredicate, mode);
		return (Collection<T>) collection;
	}

	/**
	 * Returns a {@link Collection} of {@link IParameterFlow} coming into a
	 * given {@link IMFElement}.
	 * 
	 * @param element
	 *            the element to start from.
	 */
	public static final Collection<? extends IParameterFlow> getIncomingFlowsPhysically(@Nonnull IMFElement element) {
		// There is no stopping predicate here, so layout elements still report their flows.
		return _Functions.ALL_FLOWS.apply(element);
	}

	/**
	 * Returns a {@link Collection} of {@link IParameterFlow} coming into a
	 * given {@link IMFElement} and its explicit boundary elements.
	 * 
	 * @param element
	 *            the element to start from.
	 */
	public static final Collection<? extends IParameterFlow> getIncomingFlowsLogically(@Nonnull IMFElement element) {
		// A layout element passed in directly yields an empty collection.
		return collectIncomingFlows(element, _Functions.ALL_FLOWS, _Predicates.STOPPING_PREDICATE, Mode.LOGICALLY);
	}

	/**
	 * Returns a {@link Collection} of {@link IParameterFlow} coming into a
	 * given {@link IMFElement} and its descendant {@link IMFElement}s.
	 * 
	 * @param element
	 *            the element to start from.
	 */
	public static final Collection<? extends IParameterFlow> getIncomingFlowsDeeply(@Nonnull IMFElement element) {
		return collectIncomingFlows(element, _Functions.ALL_FLOWS, _Predicates.STOPPING_PREDICATE, Mode.DEEPLY);
	}

	/**
	 * Collects all outgoing flows accepted by the flow predicate from a given
	 * element, according to the fetch mode.
	 * 
	 * @param element
	 *            the element to start.
	 * @param flowPredicate
	 *            the flow predicate.
	 * @param stoppingPredicate
	 *            the stopping predicate.
	 * @param mode
	 *            the fetch mode.
	 */
	private static final void doCollectOutgoingFlows(@Nonnull Collection<IParameterFlow> collection,
			@Nonnull IMFElement element, @Nonnull FlowPredicate flowPredicate,
			@Nullable Predicate<IMFElement> stoppingPredicate, @Nonnull Mode mode) {
		assert element != null && flowPredicate != null && collection != null;
		if (stoppingPredicate != null && stoppingPredicate.apply(element)) {
			return;
		}
		if (mode == Mode.PHYSICALLY) {
			// Elements that cannot be a source of this flow kind contribute nothing.
			if (element != null && !flowPredicate.canContainFlows(element)) {
				return;
			}
			// Outgoing flows are direct children of their source. Grandchildren are not inspected
			// in this mode.
			for (IMFElement child : element.selectElements("*")) {
				if (flowPredicate.isValidFlow(child)) {
					// The cast holds because isValidFlow only accepts subtypes of IParameterFlow.
					collection.add((IParameterFlow) child);
				}
			}
		} else if (mode == Mode.LOGICALLY) {
			// The element's own flows come first, then each boundary element's flows in list
			// order. The stopping predicate is checked again for each boundary element.
			doCollectOutgoingFlows(collection, element, flowPredicate, stoppingPredicate, Mode.PHYSICALLY);
			if (element instanceof IBoundaryElementsContainer) {
				for (IBoundaryElement boundaryElement : ((IBoundaryElementsContainer) element).getBoundaryElementList()) {
					doCollectOutgoingFlows(collection, boundaryElement, flowPredicate, stoppingPredicate, Mode.PHYSICALLY);
				}
			}
		} else if (mode == Mode.DEEPLY) {
			// The children are scanned twice: once here for flows, then again below to recurse. A
			// flow child can add results only if it can itself contain flows.
			doCollectOutgoingFlows(collection, element, flowPredicate, stoppingPredicate, Mode.PHYSICALLY);
			for (IMFElement child : element.selectElements("*")) {
				doCollectOutgoingFlows(collection, child, flowPredicate, stoppingPredicate, mode);
			}
		} else {
			throw new RuntimeException(new StringBuilder().append("Unsupported mode ").append(mode).toString());
		}
	}

	/**
	 * The cast is unchecked. T must agree with the flow type the predicate accepts.
	 */
	private static final <T extends IParameterFlow> Collection<T> collectOutgoingFlows(@Nonnull IMFElement element,
			@Nonnull FlowPredicate flowPredicate, @Nullable Predicate<IMFElement> stoppingPredicate, @Nonnull Mode mode) {
		Collection<IParameterFlow> collection = Lists.newArrayList();
		doCollectOutgoingFlows(collection, element, flowPredicate, stoppingPredicate, mode);
		return (Collection<T>) collection;
	}

	/**
	 * Returns a {@link Collection} of all outgoing {@link IDataFlow} outgoing
	 * from the given element and its explicit boundary elements.
	 * 
	 * @param element
	 *            the element.
	 */
	public static final Collection<IDataFlow> getOutgoingDataFlowsLogically(@Nonnull IMFElement element) {
		return collectOutgoingFlows(element, _FlowPredicates.IS_DATA_FLOW, _Predicates.STOPPING_PREDICATE, Mode.LOGICALLY);
	}

	/**
	 * Returns a {@link Collection} of all outgoing {@link INavigationFlow}s
	 * outgoing from the given element and its explicit boundary elements.
	 * 
	 * @param element
	 *            the element.
	 */
	public static final Collection<INavigationFlow> getOutgoingNavigationFlowsLogically(@Nonnull IMFElement element) {
		return collectOutgoingFlows(element, _FlowPredicates.IS_NAVIGATION_FLOW, _Predicates.STOPPING_PREDICATE, Mode.LOGICALLY);
	}

	/**
	 * Returns a {@link Collection} of all outgoing {@link ISuccessFlow}s
	 * outgoing from the given element and its explicit boundary elements.
	 * 
	 * @param element
	 *            the element.
	 */
	public static final Collection<ISuccessFlow> getOutgoingSuccessFlowsLogically(@Nonnull IMFElement element) {
		return collectOutgoingFlows(element, _FlowPredicates.IS_SUCCESS_FLOW, _Predicates.STOPPING_PREDICATE, Mode.LOGICALLY);
	}

	/**
	 * Returns a {@link Collection} of all outgoing {@link IErrorFlow}s outgoing
	 * from the given element and its explicit boundary elements.
	 * 
	 * @param element
	 *            the element.
	 */
	public static final Collection<IErrorFlow> getOutgoingErrorFlowsLogically(@Nonnull IMFElement element) {
		return collectOutgoingFlows(element, _FlowPredicates.IS_ERROR_FLOW, _Predicates.STOPPING_PREDICATE, Mode.LOGICALLY);
	}

	/**
	 * Returns a {@link Collection} of all outgoing {@link IInteractionFlow}s
	 * outgoing from the given element and its explicit boundary elements.
	 * 
	 * @param element
	 *            the element.
	 */
	public static final Collection<IInteractionFlow> getOutgoingInteractionFlowsLogically(@Nonnull IMFElement element) {
		return collectOutgoingFlows(element, _FlowPredicates.IS_INTERACTION_FLOW, _Predicates.STOPPING_PREDICATE, Mode.LOGICALLY);
	}


	/**
	 * Returns a {@link Collection} of all outgoing {@link IActionFlow}s
	 * outgoing from the given element and its explicit boundary elements.
	 * 
	 * @param element
	 *            the element.
	 */
	public static final Collection<IActionFlow> getOutgoingActionFlowsLogically(@Nonnull IMFElement element) {
		return collectOutgoingFlows(element, _FlowPredicates.IS_ACTION_FLOW, _Predicates.STOPPING_PREDICATE, Mode.LOGICALLY);
	}

	/**
	 * Returns a {@link Collection} of all outgoing {@link IParameterFlow}s
	 * outgoing from the given element and its explicit boundary elements.
	 * 
	 * @param element
	 *            the element.
	 */
	public static final Collection<IParameterFlow> getOutgoingFlowsLogically(@Nonnull IMFElement element) {
		return collectOutgoingFlows(element, _FlowPredicates.IS_FLOW, _Predicates.STOPPING_PREDICATE, Mode.LOGICALLY);
	}


	/**
	 * Returns a {@link Collection} of all outgoing {@link IParameterFlow}s
	 * outgoing from the given element.
	 * 
	 * @param element
	 *            the element.
	 */
	public static final Collection<IParameterFlow> getOutgoingFlowsPhysically(@Nonnull IMFElement element) {
		// Even in PHYSICALLY mode the stopping predicate applies, so a layout element yields an
		// empty collection.
		return collectOutgoingFlows(element, _FlowPredicates.IS_FLOW, _Predicates.STOPPING_PREDICATE, Mode.PHYSICALLY);
	}


	/**
	 * Returns a {@link Collection} of all outgoing {@link IParameterFlow}s
	 * outgoing from the given element and its descendants.
	 * 
	 * @param element
	 *            the element.
	 */
	public static final Collection<IParameterFlow> getOutgoingFlowsDeeply(@Nonnull IMFElement element) {
		return collectOutgoingFlows(element, _FlowPredicates.IS_FLOW, _Predicates.STOPPING_PREDICATE, Mode.DEEPLY);
	}

	/**
	 * Checks if any outgoing flow accepted by the flow predicate exists for
	 * the given element, according to the fetch mode.
	 * 
	 * @param element
	 *            the element to be searched.
	 * @param flowPredicate
	 *            the flow predicate.
	 * @param stoppingPredicate
	 *            the stopping predicate.
	 * @param mode
	 *            the fetch mode.
	 */
	private static boolean doHasOutgoingFlows(@Nonnull IMFElement element, @Nonnull FlowPredicate flowPredicate,
			@Nullable Predicate<IMFElement> stoppingPredicate, @Nonnull Mode mode) {
		// This mirrors doCollectOutgoingFlows but returns at the first match. Changes to one
		// traversal must be repeated in the other.
		assert element != null && flowPredicate != null;
		if (stoppingPredicate != null && stoppingPredicate.apply(element)) {
			return false;
		}
		if (mode == Mode.PHYSICALLY) {
			if (element != null && !flowPredicate.canContainFlows(element)) {
				return false;
			}
			for (IMFElement child : element.selectElements("*")) {
				if (flowPredicate.isValidFlow(child)) {
					return true;
				}
			}
			return false;
		} else if (mode == Mode.LOGICALLY) {
			// The element is checked before its boundary elements, so a match on the element
			// itself skips the boundary scan.
			if (doHasOutgoingFlows(element, flowPredicate, stoppingPredicate, Mode.PHYSICALLY)) {
				return true;
			}
			if (element instanceof IBoundaryElementsContainer) {
				for (IBoundaryElement boundaryElement : ((IBoundaryElementsContainer) element).getBoundaryElementList()) {
					if (doHasOutgoingFlows(boundaryElement, flowPredicate, stoppingPredicate, Mode.PHYSICALLY)) {
						return true;
					}
				}
			}
			return false;
		} else if (mode == Mode.DEEPLY) {
			if (doHasOutgoingFlows(element, flowPredicate, stoppingPredicate, Mode.PHYSICALLY)) {
				return true;
			}
			for (IMFElement child : element.selectElements("*")) {
				if (doHasOutgoingFlows(child, flowPredicate, stoppingPredicate, mode)) {
					return true;
				}
			}
			return false;
		} else {
			throw new RuntimeException(new StringBuilder().append("Unsupported mode ").append(mode).toString());
		}
	}

	/**
	 * Checks if any outgoing {@link IDataFlow} from a given element or its
	 * boundary elements exists.
	 * 
	 * @param element
	 *            the element to check from.
	 */
	public static boolean hasOutgoingDataFlowsLogically(@Nonnull IMFElement element) {
		return doHasOutgoingFlows(element, _FlowPredicates.IS_DATA_FLOW, _Predicates.STOPPING_PREDICATE, Mode.LOGICALLY);
	}

	/**
	 * Checks if any outgoing {@link INavigationFlow} from a given element or
	 * its boundary elements exists.
	 * 
	 * @param element
	 *            the element to check from.
	 */
	public static boolean hasOutgoingNavigationFlowsLogically(@Nonnull IMFElement element) {
		return doHasOutgoingFlows(element, _FlowPredicates.IS_NAVIGATION_FLOW, _Predicates.STOPPING_PREDICATE, Mode.LOGICALLY);
	}

	/**
	 * Checks if any outgoing {@link ISuccessFlow}s from a given element or its
	 * boundary elements exists.
	 * 
	 * @param element
	 *            the element to check from.
	 */
	public static boolean hasOutgoingSuccessFlowsLogically(@Nonnull IMFElement element) {
		return doHasOutgoingFlows(element, _FlowPredicates.IS_SUCCESS_FLOW, _Predicates.STOPPING_PREDICATE, Mode.LOGICALLY);
	}

	/**
	 * Checks if any outgoing {@link IErrorFlow}s from a given element or its
	 * boundary elements exists.
	 * 
	 * @param element
	 *            the element to check from.
	 */
	public static boolean hasOutgoingErrorFlowsLogically(@Nonnull IMFElement element) {
		return doHasOutgoingFlows(element, _FlowPredicates.IS_ERROR_FLOW, _Predicates.STOPPING_PREDICATE, Mode.LOGICALLY);
	}

	/**
	 * Checks if any outgoing {@link IActionFlow} from a given element or its
	 * boundary elements exists.
	 * 
	 * @param element
	 *            the element to check from.
	 */
	public static boolean hasOutgoingActionFlowsLogically(@Nonnull IMFElement element) {
		return doHasOutgoingFlows(element, _FlowPredicates.IS_ACTION_FLOW, _Predicates.STOPPING_PREDICATE, Mode.LOGICALLY);
	}

	/**
	 * Returns all outgoing navigation flows from the closest plugin component
	 * of a view component and its boundary elements.
	 * 
	 * @param element
	 *            the view component element.
	 */
	public static final Collection<? extends IParameterFlow> getOutgoingNavigationFlowsFromViewComponent(IPluginComponent<?> element) {
		// Flows are read from the closest plugin component, not from the element passed in.
		IPluginComponent<?> pluginComponent = element.getClosestPluginComponent();
		return getOutgoingNavigationFlowsLogically(pluginComponent);
	}

	/**
	 * The private constructor stops instantiation, since every member is static.
	 */
	private Flows() {
	}

}
