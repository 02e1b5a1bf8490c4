/*
 * Supplies IOnSubmitEvent.class to AbstractConvertToAnotherEventAction, which holds all the
 * behavior; this class adds nothing else.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IOnSubmitEvent;

import org.eclipse.ui.IWorkbenchPart;

public final class ConvertToOnSubmitEventAction extends AbstractConvertToAnotherEventAction {

	
	public ConvertToOnSubmitEventAction(IWorkbenchPart part) {
		super(part, IOnSubmitEvent.class);
	}

	
}
