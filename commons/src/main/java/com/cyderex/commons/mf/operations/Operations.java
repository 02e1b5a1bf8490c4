package com.cyderex.commons.mf.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.Element;

/**
 * Undoable changes of a model: each helper applies its change at once and records the operations
 * that redo and undo it (undo operations are inserted first, so that a list undoes its changes in
 * reverse order).
 */
public final class Operations {

	private Operations() {
	}

	/**
	 * @return false (and nothing recorded) if the attribute already has the value.
	 */
	public static boolean changeAttributeValue(IMFElement elem, String name, String value, RedoUndoOperations operations,
			IMFRootElement rootElement) {
		return changeAttributeValue(elem, name, value, operations.getUndoOperations(), operations.getRedoOperations(), rootElement);
	}

	public static boolean changeAttributeValue(IMFElement elem, String name, String value, List<IMFOperation> undoOperations,
			List<IMFOperation> redoOperations, IMFRootElement rootElement) {
		String oldValue = ((MFElement) elem).getAttribute(name);
		if (Objects.equal(oldValue, value)) {
			return false;
		}
		IMFOperation redo = new SetAttributeMFOperation(elem, name, value, rootElement);
		redo.execute();
		redoOperations.add(redo);
		undoOperations.add(0, new SetAttributeMFOperation(elem, name, oldValue, rootElement));
		return true;
	}

	/**
	 * Runs the post-update strategy of the element (and what it asks for in turn) through the
	 * model's updater, and records the operations made in the caller's lists. A null element does
	 * nothing.
	 */
	public static void postUpdate(IMFElement elem, List<IMFOperation> undoOperations, List<IMFOperation> redoOperations,
			IMFRootElement rootElement, boolean endSession, Class<?> sourceClass, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		if (elem == null) {
			return;
		}
		MFUpdater updater = rootElement.getModelUpdater();
		updater.prepareToPostUpdate(elem, sourceClass, debugInfo);
		RedoUndoOperations operations = updater.update(endSession);
		redoOperations.addAll(operations.getRedoOperations());
		undoOperations.addAll(0, operations.getUndoOperations());
	}

	/**
	 * Adds a detached element under a parent (before a sibling, or last).
	 *
	 * @param notifyDescendants whether the descendants of the element are notified as added too.
	 */
	public static void addNode(IMFElement elem, IMFElement parent, IMFElement before, boolean notifyDescendants,
			RedoUndoOperations operations, IMFRootElement rootElement) {
		addNode(elem, parent, before, notifyDescendants, operations.getUndoOperations(), operations.getRedoOperations(), rootElement);
	}

	public static void addNode(IMFElement elem, IMFElement parent, IMFElement before, final boolean notifyDescendants,
			List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IMFRootElement rootElement) {
		IMFOperation redo = new AddChildMFOperation(elem, parent, before, rootElement) {
			@Override
			public Object execute() {
				Object result = super.execute();
				if (notifyDescendants) {
					MFOperationManager manager = MFRegistry.getOperationManager(getModelId());
					for (IMFElement e : elem.selectElements(".//*")) {
						manager.added(e, rootElem);
					}
				}
				return result;
			}
		};
		redo.execute();
		redoOperations.add(redo);
		undoOperations.add(0, new DeleteMFOperation(elem, rootElement));
	}

	/**
	 * Removes an element from its parent; undo puts it back at the same place.
	 */
	public static boolean removeNode(IMFElement elem, RedoUndoOperations operations, IMFRootElement rootElement) {
		return removeNode(elem, operations.getUndoOperations(), operations.getRedoOperations(), rootElement);
	}

	/** @return whether the element was removed (false when it has no parent). */
	public static boolean removeNode(IMFElement elem, List<IMFOperation> undoOperations, List<IMFOperation> redoOperations,
			IMFRootElement rootElement) {
		IMFElement parent = elem.getParentElement();
		if (parent == null) {
			return false;
		}
		IMFElement next = nextSibling(elem);
		IMFOperation redo = new DeleteMFOperation(elem, rootElement);
		redo.execute();
		redoOperations.add(redo);
		undoOperations.add(0, new AddChildMFOperation(elem, parent, next, rootElement));
		return true;
	}

	public static void removeNodes(Collection<? extends IMFElement> elems, RedoUndoOperations operations,
			IMFRootElement rootElement) {
		for (IMFElement elem : new ArrayList<IMFElement>(elems)) {
			removeNode(elem, operations, rootElement);
		}
	}

	/**
	 * Moves an element under another parent.
	 */
	public static void transfer(IMFElement elem, IMFElement newParent, IMFElement before, boolean notifyDescendants,
			List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IMFRootElement rootElement) {
		removeNode(elem, undoOperations, redoOperations, rootElement);
		addNode(elem, newParent, before, notifyDescendants, undoOperations, redoOperations, rootElement);
	}

	public static void transfer(IMFElement elem, IMFElement newParent, IMFElement before, boolean notifyDescendants,
			RedoUndoOperations operations, IMFRootElement rootElement) {
		transfer(elem, newParent, before, notifyDescendants, operations.getUndoOperations(), operations.getRedoOperations(), rootElement);
	}

	/**
	 * @return the model element after this one among its parent's children, or null.
	 */
	static IMFElement nextSibling(IMFElement elem) {
		Element dom = ((MFElement) elem).getDOMElement();
		Element parent = dom.getParent();
		if (parent == null) {
			return null;
		}
		List<?> content = parent.content();
		for (int i = content.indexOf(dom) + 1; i < content.size(); i++) {
			Object node = content.get(i);
			if (node instanceof Element && ((Element) node).getData() instanceof IMFElement) {
				return (IMFElement) ((Element) node).getData();
			}
		}
		return null;
	}
}
