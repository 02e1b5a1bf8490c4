/*
 * Gathers pending deletions, attribute values and post-update requests for one model, lets the
 * elements' update strategies react as each is prepared, then applies them in one pass. update
 * sets all prepared attributes first, then removes the deleted subtrees, then runs post-update
 * strategies until no new element is queued. Every applied change is recorded in the returned redo
 * and undo lists, and the pending state is cleared even if applying fails. A strategy reacting to
 * a preparation may prepare further changes on the same updater.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Applies a set of changes to a model consistently: each prepared change is first shown to the
 * update strategy of the elements concerned (which may prepare more changes), then all changes are
 * applied, then the post-update strategies of the elements to fix run. {@link #update(boolean)}
 * returns the operations that redo and undo the whole.
 */
public class MFUpdater {

	private static final Logger LOG = Logger.getLogger(MFUpdater.class);

	/**
	 * Where a preparation came from (for tracing).
	 */
	public static final class MFUpdaterDebugInfo {
		private final Throwable origin;

		private MFUpdaterDebugInfo(Throwable origin) {
			this.origin = origin;
		}

		public static MFUpdaterDebugInfo get() {
			// A Throwable captures the caller's stack when it is created, so one is built only
			// when debug logging is on; otherwise the origin is null.
			return new MFUpdaterDebugInfo(LOG.isDebugEnabled() ? new Throwable("update origin") : null);
		}

		public Throwable getOrigin() {
			return origin;
		}
	}

	private final String modelId;
	private final IMFRootElement rootElement;
	/**
	 * Insertion-ordered sets and maps fix the order in which the changes are applied and recorded.
	 */
	private final Set<IMFElement> toDelete = new LinkedHashSet<IMFElement>();
	private final Map<IMFElement, Map<String, String>> toSet = new LinkedHashMap<IMFElement, Map<String, String>>();
	private final Set<IMFElement> toPostUpdate = new LinkedHashSet<IMFElement>();
	private final List<IMFOperation> extraUndoOperations = new ArrayList<IMFOperation>();

	public MFUpdater(String modelId, IMFRootElement rootElement) {
		this.modelId = modelId;
		this.rootElement = rootElement;
	}

	public final String getModelId() {
		return modelId;
	}

	public final IMFRootElement getRootElement() {
		return rootElement;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static IMFUpdateStrategy<IMFElement> strategy(IMFElement elem) {
		IMFUpdateStrategy strategy = elem.getUpdateStrategy();
		// A stub stands in for a missing strategy so callers can notify it without null checks.
		return strategy != null ? strategy : new IMFUpdateStrategy.Stub<IMFElement>();
	}

	/**
	 * Reports an element (already added) and its descendants to their update strategies.
	 */
	public void added(IMFElement elem, Class<?> sourceClass, MFUpdaterDebugInfo debugInfo) {
		if (elem == null) {
			return;
		}
		strategy(elem).added(elem, this, debugInfo);
		for (IMFElement descendant : elem.selectElements(".//*")) {
			strategy(descendant).added(descendant, this, debugInfo);
		}
		// Only the given element is queued for post-update, not its descendants.
		prepareToPostUpdate(elem, sourceClass, debugInfo);
	}

	public void prepareToDelete(IMFElement elem, Class<?> sourceClass, MFUpdaterDebugInfo debugInfo) {
		if (elem == null || toDelete.contains(elem)) {
			return;
		}
		toDelete.add(elem);
		strategy(elem).aboutToDelete(elem, this, debugInfo);
		for (IMFElement descendant : elem.selectElements(".//*")) {
			// add returns false for a descendant already prepared, so no strategy is told twice
			// about the same element.
			if (toDelete.add(descendant)) {
				strategy(descendant).aboutToDelete(descendant, this, debugInfo);
			}
		}
	}

	public void prepareToDelete(Collection<? extends IMFElement> elems, Class<?> sourceClass, MFUpdaterDebugInfo debugInfo) {
		if (elems == null) {
			return;
		}
		// Iterates a copy, so the caller's collection may change while strategies react.
		for (IMFElement elem : new ArrayList<IMFElement>(elems)) {
			prepareToDelete(elem, sourceClass, debugInfo);
		}
	}

	public void prepareToDelete(Collection<? extends IMFElement> elems) {
		prepareToDelete(elems, null, MFUpdaterDebugInfo.get());
	}

	public void prepareToPostUpdate(IMFElement elem) {
		prepareToPostUpdate(elem, null, MFUpdaterDebugInfo.get());
	}

	public void prepareToDelete(IMFElement elem) {
		prepareToDelete(elem, null, MFUpdaterDebugInfo.get());
	}

	/**
	 * Prepares an attribute change (null removes the attribute); the last value prepared wins.
	 */
	public void prepareToSetAttribute(IMFElement elem, String name, String value, Class<?> sourceClass,
			MFUpdaterDebugInfo debugInfo) {
		if (elem == null) {
			return;
		}
		Map<String, String> values = toSet.get(elem);
		if (values == null) {
			values = new LinkedHashMap<String, String>();
			toSet.put(elem, values);
		} else if (values.containsKey(name) && equal(values.get(name), value)) {
			return;
		}
		values.put(name, value);
		strategy(elem).aboutToSetAttribute(elem, name, value, this, debugInfo);
	}

	public void prepareToSetAttribute(IMFElement elem, String name, String value) {
		prepareToSetAttribute(elem, name, value, null, MFUpdaterDebugInfo.get());
	}

	public void prepareToPostUpdate(IMFElement elem, Class<?> sourceClass, MFUpdaterDebugInfo debugInfo) {
		if (elem != null) {
			toPostUpdate.add(elem);
		}
	}

	public void prepareToPostUpdate(Collection<? extends IMFElement> elems, Class<?> sourceClass, MFUpdaterDebugInfo debugInfo) {
		if (elems != null) {
			for (IMFElement elem : elems) {
				prepareToPostUpdate(elem, sourceClass, debugInfo);
			}
		}
	}

	/**
	 * Operations that undo changes made outside the updater; they are added to the undo operations
	 * of the next update.
	 */
	public void registerUndoOperations(List<IMFOperation> undoOperations) {
		// Inserted at the front, so a list registered later is undone before earlier ones; update
		// appends them after its own undo operations.
		extraUndoOperations.addAll(0, undoOperations);
	}

	public boolean isEmpty() {
		// Undo operations registered from outside are not counted.
		return toDelete.isEmpty() && toSet.isEmpty() && toPostUpdate.isEmpty();
	}

	/**
	 * Applies the prepared changes, then the post-update fixes.
	 *
	 * @param endSession whether the operation session ends afterwards (listeners get the deltas).
	 * @return the applied operations and those undoing them.
	 */
	public RedoUndoOperations update(boolean endSession) {
		// Attributes are set before deletions, so elements about to be deleted still get their
		// prepared values applied and recorded.
		RedoUndoOperations result = new RedoUndoOperations();
		try {
			for (Map.Entry<IMFElement, Map<String, String>> entry : toSet.entrySet()) {
				IMFElement elem = entry.getKey();
				for (Map.Entry<String, String> value : entry.getValue().entrySet()) {
					Operations.changeAttributeValue(elem, value.getKey(), value.getValue(), result, rootElement);
				}
			}
			for (IMFElement elem : toDelete) {
				// Removing an ancestor already takes its descendants along, and an element without
				// a parent cannot be removed.
				if (!hasDeletedAncestor(elem) && elem.getParentElement() != null) {
					Operations.removeNode(elem, result, rootElement);
				}
			}
			Set<IMFElement> done = new LinkedHashSet<IMFElement>();
			MFPostUpdater postUpdater = new MFPostUpdater(rootElement);
			// Repeats until a round finds no unprocessed element, so elements queued while
			// strategies run are handled in a later round; done keeps each element to one run.
			while (true) {
				List<IMFElement> pending = new ArrayList<IMFElement>();
				for (IMFElement elem : toPostUpdate) {
					if (!done.contains(elem)) {
						pending.add(elem);
					}
				}
				if (pending.isEmpty()) {
					break;
				}
				for (IMFElement elem : pending) {
					done.add(elem);
					// Elements that left this model or are being deleted are marked done without
					// running their strategy.
					if (elem.getRootElement() != rootElement || toDelete.contains(elem)) {
						continue;
					}
					postUpdate(elem, postUpdater, result);
				}
			}
			for (IMFOperation undo : extraUndoOperations) {
				result.getUndoOperations().add(undo);
			}
		} finally {
			// Cleared in finally so a failed update does not replay a half-applied batch on the
			// next call.
			toSet.clear();
			toDelete.clear();
			toPostUpdate.clear();
			extraUndoOperations.clear();
		}
		// The session ends only after a successful update, since an exception skips this step.
		if (endSession) {
			MFRegistry.getOperationManager(modelId).endSession();
		}
		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void postUpdate(IMFElement elem, MFPostUpdater postUpdater, RedoUndoOperations result) {
		IMFPostUpdateStrategy strategy = elem.getPostUpdateStrategy();
		if (strategy == null) {
			return;
		}
		// A null result from the strategy adds nothing.
		RedoUndoOperations operations = strategy.getOperations(elem, postUpdater);
		if (operations != null) {
			result.addAll(operations);
		}
	}

	private boolean hasDeletedAncestor(IMFElement elem) {
		// Walks up to the root and answers true if any ancestor is queued for deletion.
		for (IMFElement parent = elem.getParentElement(); parent != null; parent = parent.getParentElement()) {
			if (toDelete.contains(parent)) {
				return true;
			}
		}
		return false;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	static String attributeValue(IMFElement elem, String name) {
		return ((MFElement) elem).getAttribute(name);
	}

	static boolean isDescendant(IMFElement elem, IMFElement ancestor) {
		return MFElementHelper.isDescendantFrom(elem, ancestor);
	}
}
