/*
 * Supplies ILandingEvent.class to AbstractConvertToAnotherEventAction, which holds all the
 * behavior; this class adds nothing else.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.ILandingEvent;

import org.eclipse.ui.IWorkbenchPart;

public final class ConvertToLandingEventAction extends AbstractConvertToAnotherEventAction {


	public ConvertToLandingEventAction(IWorkbenchPart part) {
		super(part, ILandingEvent.class);
	}
}
