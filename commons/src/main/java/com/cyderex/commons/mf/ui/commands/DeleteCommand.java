package com.cyderex.commons.mf.ui.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;

/**
 * Deletes elements. With the model update on (the default), the model updater is told before the
 * deletion and its follow-up changes (references to the deleted elements ...) are undone and
 * redone with it. Undo re-inserts every element at its former place.
 */
public class DeleteCommand extends AbstractMFCommand {

	private final List<IMFElement> elements = new ArrayList<IMFElement>();

	private final boolean update;

	private final List<IMFElement> parents = new ArrayList<IMFElement>();

	private final List<IMFElement> nextSiblings = new ArrayList<IMFElement>();

	private RedoUndoOperations postOperations;

	public DeleteCommand(Collection<? extends IMFElement> elements) {
		this(elements, true);
	}

	public DeleteCommand(Collection<? extends IMFElement> elements, boolean update) {
		super(elements == null || elements.isEmpty() ? null : elements.iterator().next());
		// an element whose ancestor is deleted too goes with it
		for (IMFElement element : elements) {
			boolean covered = false;
			for (IMFElement parent = element.getParentElement(); parent != null && !covered; parent = parent
					.getParentElement()) {
				covered = elements.contains(parent);
			}
			if (!covered && !this.elements.contains(element)) {
				this.elements.add(element);
			}
		}
		this.update = update;
		setLabel("Delete");
	}

	public List<IMFElement> getElements() {
		return elements;
	}

	@Override
	public boolean canExecute() {
		if (elements.isEmpty()) {
			return false;
		}
		for (IMFElement element : elements) {
			if (element.getParentElement() == null) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void execute() {
		parents.clear();
		nextSiblings.clear();
		MFUpdater updater = update ? getRootElement().getModelUpdater() : null;
		MFUpdater.MFUpdaterDebugInfo debugInfo = update ? MFUpdater.MFUpdaterDebugInfo.get() : null;
		for (IMFElement element : elements) {
			parents.add(element.getParentElement());
			nextSiblings.add(nextSibling(element));
			if (updater != null) {
				updater.prepareToDelete(element, getClass(), debugInfo);
			}
		}
		if (updater != null) {
			handlePreUpdateInvoketion(elements, updater, debugInfo);
		}
		for (IMFElement element : elements) {
			delete(element);
		}
		postOperations = updater != null ? updater.update(false) : null;
		handleExecuteDone();
		endOperationSession();
	}

	/** Called once execute has deleted the elements, before the editors hear of it: a subclass may move the editor. */
	protected void handleExecuteDone() {
	}

	/** Called once undo has put the elements back, before the editors hear of it. */
	protected void handleUndoDone() {
	}

	/** Called once redo has deleted the elements again, before the editors hear of it. */
	protected void handleRedoDone() {
	}

	/** Called once the elements are prepared for deletion, before the update: a subclass may prepare more. */
	protected void handlePreUpdateInvoketion(java.util.Collection<? extends IMFElement> modelElems, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}

	private static IMFElement nextSibling(IMFElement element) {
		List<IMFElement> siblings = element.getParentElement().selectElements("*");
		int index = siblings.indexOf(element);
		return index >= 0 && index + 1 < siblings.size() ? siblings.get(index + 1) : null;
	}

	@Override
	public void undo() {
		if (postOperations != null) {
			postOperations.executeUndoOperations();
		}
		List<Integer> pending = new ArrayList<Integer>();
		for (int i = elements.size() - 1; i >= 0; i--) {
			pending.add(i);
		}
		while (!pending.isEmpty()) {
			// an element goes back only once its recorded successor is back in place
			int k = 0;
			while (k < pending.size() - 1 && pending.contains(elements.indexOf(nextSiblings.get(pending.get(k))))) {
				k++;
			}
			int i = pending.remove(k);
			IMFElement next = nextSiblings.get(i);
			addChild(elements.get(i), parents.get(i), next != null && next.getParentElement() == parents.get(i) ? next : null);
		}
		for (IMFElement element : elements) {
			select(element);
		}
		handleUndoDone();
		endOperationSession();
	}

	@Override
	public void redo() {
		for (IMFElement element : elements) {
			delete(element);
		}
		if (postOperations != null) {
			postOperations.executeRedoOperations();
		}
		handleRedoDone();
		endOperationSession();
	}
}
