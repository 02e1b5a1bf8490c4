/*
 * Supplies IOnSelectEvent.class to AbstractConvertToAnotherEventAction, which holds all the
 * behavior; this class adds nothing else.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IOnSelectEvent;

import org.eclipse.ui.IWorkbenchPart;

public final class ConvertToOnSelectEventAction extends AbstractConvertToAnotherEventAction  {


	public ConvertToOnSelectEventAction(IWorkbenchPart part) {
		super(part, IOnSelectEvent.class);
	}

}
