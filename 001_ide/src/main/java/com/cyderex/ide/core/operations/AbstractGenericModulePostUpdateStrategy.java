package com.cyderex.ide.core.operations;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.operations.BoundaryElementEvaluator.Value;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IPortDefinitionReference;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Post-update for modules. It removes orphan <code>BoundaryElement</code>s
 * and updates <code>PortReference</code>s and <code>BoundaryElement</code>s
 * with a compatible <code>PortDefinition</code> if the current one is no
 * longer used.
 */
@SuppressWarnings("PMD.AvoidDuplicateLiterals")
/* package */abstract class AbstractGenericModulePostUpdateStrategy<M extends IGenericModuleDefinitionReference<?>>
		extends AbstractWebModelElementPostUpdateStrategy<M> {

	/**
	 * A fresh operation batch is created for each call, and the subclass hook appends its changes
	 * to that same batch.
	 */
	@Override
	final RedoUndoOperations postUpdate(M element, IMFRootElement rootElement) {
		RedoUndoOperations operations = new RedoUndoOperations();
		doPostUpdate(element, rootElement, operations);
		return operations;
	}

	/**
	 * A template method invoked by {@link #postUpdate}.
	 */
	abstract void doPostUpdate(M element, IMFRootElement rootElement, RedoUndoOperations operations);

	/**
	 * Tries to reuse <emphasis>dangling</emphasis> <code>PortDefinition</code>s
	 * on <code>PortReference</code>s and <code>BoundaryElement</code>s.
	 * <code>PortReference</code>s and <code>BoundaryElement</code>s may be left
	 * dangling after a module update, i.e. they lack a matching
	 * <code>PortDefinition</code>. If there is exactly one holder and one
	 * available <code>PortDefinition</code> they are bound together; otherwise
	 * this method tries to match <code>PortDefinition</code>s with
	 * <code>PortReference</code>s and <code>BoundaryElement</code>s by name.
	 * 
	 * @param availablePortDefs
	 *            references referring to module <code>PortDefinition</code>s
	 *            not referred by any other <code>PortReference</code>s nor
	 *            <code>BoundaryElement</code>s
	 * @param portDefRefHolders
	 *            <code>PortReference</code>s and <code>BoundaryElement</code>s
	 *            potentially lacking a matching <code>PortDefinition</code>.
	 * @param rootElement
	 *            model file
	 * @param operations
	 *            operation to be applied if rematch occurs
	 */
	protected static void reuseWhenAvailable(List<? extends IPortDefinition<?>> availablePortDefs,
			List<? extends IPortDefinitionReference<?, ?>> portDefRefHolders, IMFRootElement rootElement,
			RedoUndoOperations operations) {
		// With no holders or no free definitions nothing can be rebound, so no operation is
		// recorded.
		if (portDefRefHolders.isEmpty() || availablePortDefs.isEmpty()) {
			return;
		}

		// With exactly one holder and one free definition they are bound without comparing names.
		if (portDefRefHolders.size() == 1 && availablePortDefs.size() == 1) {
			IPortDefinitionReference<?, ?> portDefRefHolder = portDefRefHolders.iterator().next();
			IPortDefinition<?> usedPortDef = portDefRefHolder.getDefinition();
			IPortDefinition<?> availablePortDef = availablePortDefs.iterator().next();
			// Already bound to that definition: no no-op change is recorded.
			if (usedPortDef != availablePortDef) {
				Operations.changeAttributeValue(portDefRefHolder, "definition",
						availablePortDef.valueOf("@id"), operations, rootElement);
			}
		} else {
			// Only names carried by exactly one free definition can be matched. For example, free
			// definitions named "in", "in", "out" leave only "out" in the map, and "in" goes to
			// ambiguousNames.
			Map<String, IPortDefinition<?>> portDefsByName = Maps.newHashMap();
			Set<String> ambiguousNames = Sets.newHashSet();
			// build relationship between name and unbound port (unbound name ==
			// unique name)
			for (IPortDefinition<?> portDef : availablePortDefs) {
				String name = portDef.valueOf("@name");
				// ambiguousNames keeps a third or later duplicate from re-entering the map after
				// the second one removed it.
				if (ambiguousNames.contains(name)) {
					continue;
				} else if (portDefsByName.keySet().contains(name)) {
					ambiguousNames.add(name);
					portDefsByName.remove(name);
					continue;
				}
				portDefsByName.put(name, portDef);
			}
			// now iterate over the remaining (bound)port names and if it is
			// possible search for a new unbound port definition in a previously
			// populate map
			for (IPortDefinitionReference<?, ?> portDefRefHolder : portDefRefHolders) {
				// Every unique name has already been handed out, so no later holder can match.
				if (portDefsByName.isEmpty()) {
					return; // nothing to do
				}
				IPortDefinition<?> portDef = portDefRefHolder.getDefinition();
				// A holder with no definition has no name to match, and a holder already bound to
				// a free definition keeps it.
				if (portDef == null || availablePortDefs.contains(portDef)) {
					continue;
				}
				// remove rather than get, so each free definition goes to at most one holder. A
				// later holder whose old definition has the same name gets nothing.
				IPortDefinition<?> bestPortDef = portDefsByName.remove(portDef.valueOf("@name"));
				if (bestPortDef == null) {
					// there is no new suggested port definition for the current
					// port reference
					continue;
				}
				Operations.changeAttributeValue(portDefRefHolder, "definition",
						bestPortDef.valueOf("@id"), operations, rootElement);
			}
		}
	}

	/**
	 * Removes useless boundary elements and set to {@code null} the
	 * {@code definition} attribute of the other boundary elements that do not
	 * correspond to a valid module definition port. Among several holders
	 * bound to the same port, only the most valued one is surely kept.
	 * 
	 * @param portDefRefHolders
	 *            reference and boundary element holders
	 * @param rootElement
	 *            model file
	 * @param operations
	 *            operations collecting removals and definition changes
	 * @param availablePortDefinitions
	 *            list of available IPortDefinition, may be null
	 * @return a set consisting of all the available IPortDefinitions
	 *         referenced by the given IPortDefinitionReferences (empty if
	 *         availablePortDefinitions is null)
	 */
	protected static Set<IPortDefinition<?>> clearPortDefinitionRefElements(
			List<? extends IPortDefinitionReference<?, ?>> portDefRefHolders,
			IMFRootElement rootElement, RedoUndoOperations operations,
			final List<? extends IPortDefinition<?>> availablePortDefinitions) {
		// holders grouped by the port definition they refer to
		Multimap<IPortDefinition<?>, IPortDefinitionReference<?, ?>> portsByDef = HashMultimap
				.create();
		// Stays empty when availablePortDefinitions is null, because the membership check below is
		// then skipped.
		Set<IPortDefinition<?>> referencedPortDefinitions = Sets.newHashSet();
		for (IPortDefinitionReference<?, ?> portDefRefHolder : portDefRefHolders) {
			IPortDefinition<?> portDef = portDefRefHolder.getDefinition();

			// if the consumer is attached to a port say it
			if (portDef != null) {
				// Grouping happens before the availability check, so holders bound to an available
				// definition also take part in the duplicate pass below.
				portsByDef.put(portDef, portDefRefHolder);
			}

			// A holder bound to an available definition is left untouched and its definition is
			// reported as referenced.
			if (availablePortDefinitions != null
					&& availablePortDefinitions.contains(portDef)) {
				referencedPortDefinitions.add(portDef);
				continue;
			}

			// only BoundaryElements are removed or get their definition
			// attribute changed
			if (portDefRefHolder instanceof IBoundaryElement) {
				// A boundary element not bound to an available definition is removed if evaluated
				// useless; otherwise it is kept with its definition cleared.
				if (BoundaryElementEvaluator.isUseless((IBoundaryElement) portDefRefHolder, true)) {
					// remove all useless BoundaryElements
					Operations.removeNode(portDefRefHolder, operations, rootElement);
				} else {
					// change definition where needed
					Operations.changeAttributeValue(portDefRefHolder, "definition", null,
							operations, rootElement);
				}
			}

		}
		for (Entry<IPortDefinition<?>, Collection<IPortDefinitionReference<?, ?>>> entry : portsByDef
				.asMap().entrySet()) {
			// Only a definition shared by two or more holders needs a single winner.
			if (entry.getValue().size() <= 1) {
				continue;
			}
			// here we have two or more input ports bound to the same IPortDef,
			// so keep the most valued one
			final Map<IPortDefinitionReference<?, ?>, Value> values = Maps.newHashMap();
			// list holds only the holders still attached. values caches each evaluation so the
			// comparator does not evaluate again.
			List<IPortDefinitionReference<?, ?>> list = Lists.newArrayList();
			for (IPortDefinitionReference<?, ?> portDefRefHolder : entry.getValue()) {
				if (portDefRefHolder.getParentElement() == null
						|| !(portDefRefHolder instanceof IBoundaryElement)) {
					continue; // already marked for deletion, or not a boundary element
				}
				list.add(portDefRefHolder);
				Value value = BoundaryElementEvaluator
						.evaluateBoundaryElementUsefulness((IBoundaryElement) portDefRefHolder,
								true);
				values.put(portDefRefHolder, value);
			}
			final int listSize = list.size();
			// At most one attached holder is left, so there is nothing to choose between.
			if (listSize <= 1) {
				continue;
			}
			// Ascending by usefulness, so the most valued holder ends up last.
			Collections.sort(list, new Comparator<IPortDefinitionReference<?, ?>>() {
				public int compare(IPortDefinitionReference<?, ?> o1,
						IPortDefinitionReference<?, ?> o2) {
					return values.get(o1).asInteger - values.get(o2).asInteger;
				}
			});

			// The last, most valued holder is never removed. Earlier ones are removed unless
			// valued above IS_PINNED; e.g. for [low, above-pinned, top] only low is removed.
			for (int i = 0; i < listSize - 1; i++) {
				IPortDefinitionReference<?, ?> portDefRefHolder = list.get(i);
				Value value = values.get(portDefRefHolder);
				if (value.asInteger > Value.IS_PINNED.asInteger) {
					continue;
				}
				Operations.removeNode(portDefRefHolder, operations, rootElement);
			}
		}

		return referencedPortDefinitions;
	}
}
