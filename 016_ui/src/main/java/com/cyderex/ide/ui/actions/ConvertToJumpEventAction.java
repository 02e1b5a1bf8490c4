/*
 * Supplies IJumpEvent.class to AbstractConvertToAnotherEventAction, which holds all the behavior;
 * this class adds nothing else.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IJumpEvent;

import org.eclipse.ui.IWorkbenchPart;

public final class ConvertToJumpEventAction extends AbstractConvertToAnotherEventAction {

	
	public ConvertToJumpEventAction(IWorkbenchPart part) {
		super(part,IJumpEvent.class);
	}


}
