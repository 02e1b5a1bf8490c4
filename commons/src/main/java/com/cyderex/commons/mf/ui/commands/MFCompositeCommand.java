package com.cyderex.commons.mf.ui.commands;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;

/**
 * A command assembled step by step (new elements, attribute values) and applied as a whole when
 * executed. New elements are created at once, so their attributes can be set before they are
 * attached; nothing touches the model before execute.
 */
public class MFCompositeCommand extends AbstractMFCommand {

	private final List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();

	private final List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();

	private final Set<String> reservedIds = new HashSet<String>();

	public MFCompositeCommand(IMFElement element) {
		super(element);
	}

	public boolean isDirty() {
		return !redoOperations.isEmpty();
	}

	@Override
	public boolean canExecute() {
		return isDirty();
	}

	/** Sets the value when executed (undo restores the value read now). */
	public void setAttributeValue(IMFElement element, String attrName, String value) {
		String old = element.valueOf("@" + attrName);
		redoOperations.add(new SetAttributeMFOperation(element, attrName, value, getRootElement()));
		undoOperations.add(0, new SetAttributeMFOperation(element, attrName, old.length() == 0 ? null : old,
				getRootElement()));
	}

	/** Like setAttributeValue, but only when the value differs from the current one. */
	public void changeAttributeValue(IMFElement element, String attrName, String value) {
		String old = element.valueOf("@" + attrName);
		if (!old.equals(value == null ? "" : value)) {
			setAttributeValue(element, attrName, value);
		}
	}

	public IMFElement addElement(Class<? extends IMFElement> publicType, IMFElement parent, String id) {
		IMFElement element = createElement(publicType, getModelId());
		return add(element, parent, id);
	}

	/** A new element with the first free id of the prefix under the parent (ids given now: children can be added under it). */
	public IMFElement addGenericElement(Class<? extends IMFElement> publicType, String elemName, String idPrefix,
			IMFElement parent) {
		IMFElement element = createGenericElement(publicType, elemName, getModelId());
		String id = getRootElement().getIdProvider().getFirstFreeId(parent.valueOf("@id"), idPrefix, reservedIds, true).idValue;
		reservedIds.add(id);
		new SetAttributeMFOperation(element, "id", id, getRootElement()).execute();
		return add(element, parent, null);
	}

	private IMFElement add(IMFElement element, IMFElement parent, String id) {
		redoOperations.add(new AddChildMFOperation(element, parent, null, getRootElement()));
		undoOperations.add(0, new DeleteMFOperation(element, getRootElement()));
		if (id != null) {
			redoOperations.add(new SetAttributeMFOperation(element, "id", id, getRootElement()));
		}
		return element;
	}

	@Override
	public void execute() {
		redo();
	}

	@Override
	public void redo() {
		for (IMFOperation operation : redoOperations) {
			operation.execute();
		}
		endOperationSession();
	}

	@Override
	public void undo() {
		for (IMFOperation operation : undoOperations) {
			operation.execute();
		}
		endOperationSession();
	}

	@Override
	protected <T extends IMFElement> T createElement(Class<T> publicType, String modelId) {
		return publicType.cast(MFRegistry.getModelFactory(modelId).createElement(publicType));
	}
}
