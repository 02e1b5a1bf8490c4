/*
 * Clears one attribute on a copy of the given elements. execute reads each current value and then
 * calls redo, which sets the attribute to null on every element. undo writes the saved values back
 * by index, and each step ends the operation session.
 */
package com.cyderex.commons.mf.ui.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.gef.EditPartViewer;

import com.cyderex.commons.mf.IMFElement;

/** Removes one attribute from several elements (e.g. the bendpoints of connections); undo puts the values back. */
public class ResetAttributeCommand extends AbstractMFCommand {

	private final List<IMFElement> elements;
	private final String attrName;
	private final List<String> oldValues = new ArrayList<String>();

	public ResetAttributeCommand(Collection<? extends IMFElement> elements, String attrName, String modelId,
			EditPartViewer viewer) {
		super(modelId);
		this.elements = new ArrayList<IMFElement>(elements);
		this.attrName = attrName;
		// With no elements the root element is never set, and canExecute then returns false.
		if (!this.elements.isEmpty()) {
			setRootElement(this.elements.get(0));
		}
		setEditPartViewer(viewer);
		setLabel("Reset " + attrName);
	}

	@Override
	public boolean canExecute() {
		for (IMFElement element : elements) {
			// An empty value counts as absent, so the command runs only if some element actually
			// has the attribute.
			if (element.valueOf("@" + attrName).length() > 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void execute() {
		oldValues.clear();
		for (IMFElement element : elements) {
			String old = element.valueOf("@" + attrName);
			// oldValues lines up with elements by index. An empty value is saved as null, the same
			// value redo uses to reset.
			oldValues.add(old.length() == 0 ? null : old);
		}
		redo();
	}

	@Override
	public void redo() {
		for (IMFElement element : elements) {
			setAttribute(element, attrName, null);
		}
		endOperationSession();
	}

	@Override
	public void undo() {
		for (int i = 0; i < elements.size(); i++) {
			setAttribute(elements.get(i), attrName, oldValues.get(i));
		}
		endOperationSession();
	}
}
