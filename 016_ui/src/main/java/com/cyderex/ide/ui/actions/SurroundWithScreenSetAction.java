/*
 * Surround action wrapping the selection in a new screen set; it sets no text or icon itself.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IScreenSet;

import org.eclipse.ui.IWorkbenchPart;

public final class SurroundWithScreenSetAction extends WebMLSurroundWithElementAction {

	public SurroundWithScreenSetAction(IWorkbenchPart part) {
		super(part, IScreenSet.class);
	}

}
