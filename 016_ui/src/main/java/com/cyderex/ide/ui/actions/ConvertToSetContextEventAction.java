/*
 * Supplies ISetContextEvent.class to AbstractConvertToAnotherEventAction, which holds all the
 * behavior; this class adds nothing else.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.ISetContextEvent;

import org.eclipse.ui.IWorkbenchPart;

public final class ConvertToSetContextEventAction extends AbstractConvertToAnotherEventAction {

	
	public ConvertToSetContextEventAction(IWorkbenchPart part) {
		super(part,ISetContextEvent.class);
	}

}
