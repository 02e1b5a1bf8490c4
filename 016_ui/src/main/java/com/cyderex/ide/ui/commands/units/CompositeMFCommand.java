package com.cyderex.ide.ui.commands.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.units.core.ISubEventType;
import com.cyderex.ide.units.core.ISubPluginType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A command gathered edit by edit (attribute values, new elements and sub-units) and applied as a
 * whole when executed. New elements are made at once with a free id, so their attributes can be
 * set before they are attached; the model itself changes only on execute. After the edits the
 * added elements are post-updated, and those operations are replayed on undo and redo.
 */
public final class CompositeMFCommand extends AbstractMFCommand {

	private final List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();
	private final List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();
	private final Map<IMFElement, MFUpdater.MFUpdaterDebugInfo> addedElements = new LinkedHashMap<IMFElement, MFUpdater.MFUpdaterDebugInfo>();
	private final Set<String> reservedIds = new HashSet<String>();
	private RedoUndoOperations postOperations;

	public CompositeMFCommand(IMFRootElement rootElement) {
		super(rootElement);
	}

	/** Sets the value when executed (null removes the attribute); undo restores the value read now. */
	public CompositeMFCommand setAttributeValue(IMFElement element, String attrName, String value) {
		String old = element.valueOf("@" + attrName);
		redoOperations.add(new SetAttributeMFOperation(element, attrName, value, getRootElement()));
		undoOperations.add(0, new SetAttributeMFOperation(element, attrName, old.length() == 0 ? null : old,
				getRootElement()));
		return this;
	}

	/** A new element of the type, with the first free id under the parent, added to it on execute. */
	public IMFElement addElement(Class<? extends IMFElement> publicType, IMFElement parent,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		IMFElement element = createElement(publicType, getModelId());
		IMFIdProvider.FirstFreeId id = getRootElement().getIdProvider().getFirstFreeId(parent.valueOf("@id"),
				publicType, reservedIds, true);
		return add(element, id, parent, debugInfo);
	}

	/** A new sub-unit (or sub-event) of the plug-in sub-type, added to the parent component on execute. */
	public IMFElement addSubUnit(ISubPluginType<?, ?, ?, ?> subType, IMFElement parent,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		Class<? extends IMFElement> publicType = subType instanceof ISubEventType ? ISubEvent.class : ISubUnit.class;
		IMFElement element = createGenericElement(publicType, subType.getElementName(), getModelId());
		IMFIdProvider.FirstFreeId id = getRootElement().getIdProvider().getFirstFreeId(parent.valueOf("@id"),
				subType.getIdPrefix(), reservedIds, true);
		return add(element, id, parent, debugInfo);
	}

	private IMFElement add(IMFElement element, IMFIdProvider.FirstFreeId id, IMFElement parent,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		reservedIds.add(id.idValue);
		new SetAttributeMFOperation(element, "id", id.idValue, getRootElement()).execute();
		redoOperations.add(new AddChildMFOperation(element, parent, null, getRootElement()));
		undoOperations.add(0, new DeleteMFOperation(element, getRootElement()));
		addedElements.put(element, debugInfo);
		return element;
	}

	public boolean isEmpty() {
		return redoOperations.isEmpty();
	}

	@Override
	public boolean canExecute() {
		return !isEmpty();
	}

	@Override
	public void execute() {
		for (IMFOperation operation : redoOperations) {
			operation.execute();
		}
		MFUpdater updater = getRootElement().getModelUpdater();
		for (Map.Entry<IMFElement, MFUpdater.MFUpdaterDebugInfo> entry : addedElements.entrySet()) {
			updater.added(entry.getKey(), getClass(), entry.getValue());
		}
		postOperations = updater.update(false);
		endOperationSession();
	}

	@Override
	public void redo() {
		for (IMFOperation operation : redoOperations) {
			operation.execute();
		}
		if (postOperations != null && !postOperations.isEmpty()) {
			postOperations.executeRedoOperations();
		}
		endOperationSession();
	}

	@Override
	public void undo() {
		if (postOperations != null && !postOperations.isEmpty()) {
			postOperations.executeUndoOperations();
		}
		for (IMFOperation operation : undoOperations) {
			operation.execute();
		}
		endOperationSession();
	}
}
