package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IDefaultElement;

import org.eclipse.ui.IWorkbenchPart;

/**
 * this action is responsible for navigating towards the default area
 **/
public final class GoToDefaultAreaAction extends AbstractGoToDefaultElementAction {

	public GoToDefaultAreaAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
	}

	@Override
	boolean valuateDefaultElement(IDefaultElement defaultElement) {
		// Matches only default elements that are areas.
		return defaultElement instanceof IArea;
	}
	
}
