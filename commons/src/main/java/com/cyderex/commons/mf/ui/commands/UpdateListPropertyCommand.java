/*
 * Replaces every child of one name under a parent with new children, one per value, each holding
 * its value in the given attribute, as an undoable command. execute records the current children
 * and builds the new ones, then calls redo, which deletes the old and adds the new; undo does the
 * reverse. redo and undo move the same element objects each time, so execute must run first,
 * because both lists start empty.
 */
package com.cyderex.commons.mf.ui.commands;

import java.util.ArrayList;
import java.util.List;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;

/**
 * Replaces the children of one name (elements of a list property) under a parent with one child per value, the value
 * in the given attribute; undo puts the former children back (after the other children).
 */
public class UpdateListPropertyCommand extends AbstractMFCommand {

	private final IMFElement parent;
	private final List<String> newValues;
	private final String elemName;
	private final String attrName;
	private final Class<? extends IMFElement> publicType;
	private final List<IMFElement> oldChildren = new ArrayList<IMFElement>();
	private final List<IMFElement> newChildren = new ArrayList<IMFElement>();

	public UpdateListPropertyCommand(IMFElement parent, List<String> newValues, String elemName, String attrName,
			Class<? extends IMFElement> publicType) {
		super(parent);
		this.parent = parent;
		// The values are copied, so later changes to the caller's list do not change what execute
		// builds.
		this.newValues = new ArrayList<String>(newValues);
		this.elemName = elemName;
		this.attrName = attrName;
		this.publicType = publicType;
		setLabel("Update " + elemName);
	}

	@Override
	public void execute() {
		// Clearing first keeps a repeated execute from adding the same children twice to either
		// list.
		oldChildren.clear();
		for (Object o : parent.selectElements(elemName)) {
			oldChildren.add((IMFElement) o);
		}
		newChildren.clear();
		for (String value : newValues) {
			// Each value gets its own new element; for example, the values "a" and "b" give two
			// children whose attribute is "a" and "b".
			MFElement child = (MFElement) createGenericElement(publicType, elemName, getModelId());
			child.setAttribute(attrName, value);
			newChildren.add(child);
		}
		redo();
	}

	@Override
	public void redo() {
		for (IMFElement child : oldChildren) {
			delete(child);
		}
		for (IMFElement child : newChildren) {
			addChild(child, parent, null);
		}
		// redo and undo both end by selecting the parent and ending the operation session, so
		// either direction leaves the editor in the same state.
		select(parent);
		endOperationSession();
	}

	@Override
	public void undo() {
		for (IMFElement child : newChildren) {
			delete(child);
		}
		for (IMFElement child : oldChildren) {
			addChild(child, parent, null);
		}
		select(parent);
		endOperationSession();
	}
}
