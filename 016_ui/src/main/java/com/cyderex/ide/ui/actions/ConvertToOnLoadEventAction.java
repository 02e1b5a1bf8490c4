/*
 * Supplies IOnLoadEvent.class to AbstractConvertToAnotherEventAction, which holds all the
 * behavior; this class adds nothing else.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IOnLoadEvent;

import org.eclipse.ui.IWorkbenchPart;

public final class ConvertToOnLoadEventAction extends AbstractConvertToAnotherEventAction {


	
	public ConvertToOnLoadEventAction(IWorkbenchPart part) {
		super(part, IOnLoadEvent.class);
	}

}
