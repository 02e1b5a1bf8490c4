/*
 * Replaces one part type's child elements of a layout component with elements for a given list of
 * ids, and sets that part's manual flag and order attribute. Execute deletes the current children
 * but reuses any whose reference attribute matches a requested id, and creates the rest through
 * the part type. It records the removed and added elements and the old flag and order, so execute
 * must run before undo or redo. Undo and redo replay these records instead of rebuilding.
 */
package com.cyderex.ide.ui.commands.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.LayoutComponentPartType;
import com.cyderex.ide.model.ILayoutComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class SetManualLayoutElementsCommand extends AbstractMFCommand {

	private final ILayoutComponent layoutComponent;
	private final LayoutComponentPartType type;
	private final List<String> newIds;
	/**
	 * Filled by execute and read back by undo and redo.
	 */
	private List<? extends IMFElement> elemsToRemove;
	private List<IMFElement> elemsToAdd;

	private final boolean newManualFlag;
	/**
	 * Captured in execute before the flag is changed, for undo.
	 */
	private boolean oldManualFlag;
	private String oldIdRefs;
	private String newIdRefs;

	public SetManualLayoutElementsCommand(ILayoutComponent layoutComponent,
			LayoutComponentPartType type, List<String> newIds,
			boolean newManualFlag) {
		super(layoutComponent);
		this.layoutComponent = layoutComponent;
		this.type = type;
		this.newManualFlag = newManualFlag;
		this.newIds = newIds;
	}

	@Override
	public final boolean canExecute() {
		return true;
	}

	@Override
	public final void execute() {
		// Keyed by reference id; if two old elements share one id, only the last is kept for
		// reuse.
		Map<String, IMFElement> oldElemsByRefId = new HashMap<String, IMFElement>();
		elemsToRemove = layoutComponent.selectElements(type.elementQualifiedName);
		for (IMFElement oldElem : elemsToRemove) {
			String idRef = oldElem.valueOf('@' + type.referenceAttributeName);
			oldElemsByRefId.put(idRef, oldElem);
			delete(oldElem);
		}
		elemsToAdd = new ArrayList<IMFElement>();
		for (String newId : newIds) {
			// Reuse keeps the existing object. With old refs [a, b] and new ids [b, c], b is
			// reattached, c is created, and a stays removed.
			IMFElement newElem = oldElemsByRefId.get(newId);
			if (newElem == null) {
				newElem = type.createElemnt(getRootElement(), newId);
			}
			addChild(newElem, layoutComponent, null);
			elemsToAdd.add(newElem);
		}
		// Any value other than "true", including a missing attribute, counts as false.
		oldManualFlag = layoutComponent.valueOf('@' + type.manualAttributeName)
				.equals("true");
		setManualAttribute(newManualFlag);
		// An empty order attribute is stored as null, so undo writes null rather than "".
		oldIdRefs = StringUtils.defaultIfEmpty(
				layoutComponent.valueOf('@' + type.orderAttributeName), null);
		// The order is kept only in manual mode: ids [x, y] give "x y"; otherwise the attribute is
		// set to null.
		newIdRefs = newManualFlag ? StringUtils.join(newIds, ' ') : null;
		setAttribute(layoutComponent, type.orderAttributeName, newIdRefs);
		endOperationSession();
	}

	/**
	 * Writes only when the value differs, and stores false as null, not as "false".
	 */
	private void setManualAttribute(boolean manualFlag) {
		boolean currentManualFlag = layoutComponent.valueOf(
				'@' + type.manualAttributeName).equals("true");
		if (manualFlag != currentManualFlag) {
			String newValue = manualFlag ? "true" : null;
			setAttribute(layoutComponent, type.manualAttributeName, newValue);
		}
	}

	@Override
	public final void undo() {
		for (IMFElement newElem : elemsToAdd) {
			delete(newElem);
		}
		for (IMFElement oldElem : elemsToRemove) {
			addChild(oldElem, layoutComponent, null);
		}
		setManualAttribute(oldManualFlag);
		setAttribute(layoutComponent, type.orderAttributeName, oldIdRefs);
		endOperationSession();
	}

	@Override
	public final void redo() {
		// Replays the lists recorded by execute, so the reused and created elements stay the same
		// objects.
		for (IMFElement oldSubElem : elemsToRemove) {
			delete(oldSubElem);
		}
		for (IMFElement newSubElem : elemsToAdd) {
			addChild(newSubElem, layoutComponent, null);
		}
		setManualAttribute(newManualFlag);
		setAttribute(layoutComponent, type.orderAttributeName, newIdRefs);
		endOperationSession();
	}
}
