/*
 * Sets two attributes of one element as one step. execute saves both current values, storing empty
 * as null, and then calls redo. redo writes the new values in order, and undo writes the saved
 * ones back in reverse.
 */
package com.cyderex.commons.mf.ui.commands;

import org.eclipse.gef.EditPartViewer;

import com.cyderex.commons.mf.IMFElement;

/** Sets two attributes of one element in one step; undo restores both former values. */
public class SetAttributePairCommand extends AbstractMFCommand {

	private final IMFElement element;

	private final String[] names;

	private final String[] values;

	/**
	 * Only execute fills this array, so undo after a later redo restores the values read at the
	 * first execute.
	 */
	private final String[] oldValues = new String[2];

	public SetAttributePairCommand(IMFElement element, String attrName1, String attrName2, String value1,
			String value2, String modelId, EditPartViewer viewer) {
		super(modelId);
		this.element = element;
		this.names = new String[] { attrName1, attrName2 };
		this.values = new String[] { value1, value2 };
		setRootElement(element);
		setEditPartViewer(viewer);
	}

	@Override
	public void execute() {
		for (int i = 0; i < 2; i++) {
			String old = element.valueOf("@" + names[i]);
			oldValues[i] = old.length() == 0 ? null : old;
		}
		redo();
	}

	@Override
	public void redo() {
		setAttribute(element, names[0], values[0]);
		setAttribute(element, names[1], values[1]);
		endOperationSession();
	}

	@Override
	public void undo() {
		// The reverse order mirrors redo, so the second attribute is restored first.
		setAttribute(element, names[1], oldValues[1]);
		setAttribute(element, names[0], oldValues[0]);
		endOperationSession();
	}
}
