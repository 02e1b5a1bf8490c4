/*
 * Pins a boundary element at a side and a position, or unpins it, by writing pin, side and
 * position attributes directly on the element. The constructor captures the current position so
 * that undo can restore it. execute then asks the root element's model updater for post-update
 * work on the element's logical parent and keeps those operations. undo and redo first reapply the
 * attributes and then replay the kept operations. All three stop early, before any replay or
 * session end, when no attribute value actually changed.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Objects;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFMoveCommand;
import com.cyderex.ide.core.operations.ElementPinState;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class PinElementCommand extends AbstractMFMoveCommand {

	/**
	 * A null position means the element is to be unpinned.
	 */
	public final BoundaryElementsPositions.BoundaryElementPosition newElementPosition;

	private final BoundaryElementsPositions.BoundaryElementPosition oldElementPosition;
	private final boolean fCanExecute;
	private final RedoUndoOperations operations = new RedoUndoOperations();
	private String asString;

	public PinElementCommand(@Nonnull IBoundaryElement element,
			@Nullable BoundaryElementsPositions.BoundaryElementPosition elementPosition) {
		super(element);
		newElementPosition = elementPosition;
		oldElementPosition = BoundaryElementsPositions.BoundaryElementPosition.get(element);
		// Objects.equal treats two nulls as equal, so unpinning an element that is already
		// unpinned cannot execute.
		fCanExecute = !Objects.equal(newElementPosition, oldElementPosition);
	}

	public final IBoundaryElement getElement() {
		return (IBoundaryElement) modelElem;
	}

	@Override
	public boolean canExecute() {
		return fCanExecute;
	}

	@Override
	public void execute() {
		if (!setElementPosition(getElement(), newElementPosition)) {
			return;
		}
		MFUpdater updater = getRootElement().getModelUpdater();
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		updater.prepareToPostUpdate(getElement().getParentElementLogically(), getClass(), debugInfo);
		RedoUndoOperations postOperations = updater.update(false);
		// The post-update operations are collected here so that undo and redo can replay them
		// without calling the updater again.
		operations.addAll(postOperations);
		endOperationSession();
	}

	@Override
	public void undo() {
		// Attributes are restored before the post-update operations are undone, the reverse of how
		// redo applies them.
		if (!setElementPosition(getElement(), oldElementPosition)) {
			return;
		}
		if (operations != null && !operations.isEmpty()) {
			operations.executeUndoOperations();
		}
		endOperationSession();
	}

	@Override
	public void redo() {
		if (!setElementPosition(getElement(), newElementPosition)) {
			return;
		}
		if (operations != null && !operations.isEmpty()) {
			operations.executeRedoOperations();
		}
		endOperationSession();
	}

	/**
	 * Returns true when at least one of the three attributes changed value, and a null position
	 * clears all three. The |= operator still writes every attribute after the first change. For
	 * example, moving an element pinned at side 2, position 3 to side 2, position 5 leaves pin and
	 * side unchanged but changes pos, so it returns true.
	 */
	static boolean setElementPosition(@Nonnull IBoundaryElement element,
			@Nullable BoundaryElementsPositions.BoundaryElementPosition elementPosition) {
		boolean changed = false;
		MFElement elem = (MFElement) element;
		if (elementPosition == null) {
			changed |= doSetAttribute(elem, ElementPinState.PIN.getAttributeName(), null);
			changed |= doSetAttribute(elem, ElementPinState.SIDE.getAttributeName(), null);
			changed |= doSetAttribute(elem, ElementPinState.POS.getAttributeName(), null);
		} else {
			changed |= doSetAttribute(elem, ElementPinState.PIN.getAttributeName(), "true");
			changed |= doSetAttribute(elem, ElementPinState.SIDE.getAttributeName(),
					Integer.toString(elementPosition.sideCode));
			changed |= doSetAttribute(elem, ElementPinState.POS.getAttributeName(), Integer.toString(elementPosition.pos));
		}
		return changed;
	}

	private static final boolean doSetAttribute(MFElement elem, String attributeName, String value) {
		IMFRootElement rootElement = elem.getRootElement();
		if (rootElement != null) {
			// The operation manager is told before each change, and only for elements attached to
			// a root element.
			MFRegistry.getOperationManager(elem.getModelId()).aboutToChangeAttribute(elem, attributeName, rootElement);
		}
		String oldValue = elem.valueOf("@" + attributeName);
		elem.setAttribute(attributeName, value);
		// A null value is compared as "", so clearing an attribute that already reads "" counts as
		// no change.
		return !oldValue.equals(value == null ? "" : value);
	}

	private String computeAsString() {
		return new StringBuilder().append(getClass().getSimpleName())
				.append(" move ")
				.append(modelElem.valueOf("@id"))
				.append(" from ")
				.append(oldElementPosition)
				.append(" to ")
				.append(newElementPosition)
				.toString();
	}

	@Override
	public final String toString() {
		// The description is built on the first call and cached for later calls.
		if (asString == null) {
			asString = computeAsString();
		}
		if (asString == null) {
			asString = super.toString();
		}
		return asString;
	}
}
