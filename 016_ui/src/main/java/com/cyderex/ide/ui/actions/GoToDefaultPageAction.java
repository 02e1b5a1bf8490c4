package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IDefaultElement;
import com.cyderex.ide.model.IPage;

import org.eclipse.ui.IWorkbenchPart;

/**
 * this action is responsible for navigating towards the default page
 **/
public final class GoToDefaultPageAction extends AbstractGoToDefaultElementAction {

	public GoToDefaultPageAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
	}

	@Override
	boolean valuateDefaultElement(IDefaultElement defaultElement) {
		// Matches only default elements that are pages.
		return defaultElement instanceof IPage;
	}
	
}
