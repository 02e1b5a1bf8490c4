package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IDefaultElement;
import com.cyderex.ide.model.IModule;

import org.eclipse.ui.IWorkbenchPart;

/**
 * this action is responsible for navigating towards the default module
 **/
public class GoToDefaultModuleAction extends AbstractGoToDefaultElementAction {

	public GoToDefaultModuleAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
	}

	@Override
	boolean valuateDefaultElement(IDefaultElement defaultElement) {
		// Matches only default elements that are modules.
		return defaultElement instanceof IModule;
	}
	
}
