package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IDefaultElement;

import org.eclipse.ui.IWorkbenchPart;

/**
 * this action is responsible for navigating towards the default action
 **/
public final class GoToDefaultActionAction extends AbstractGoToDefaultElementAction {

	public GoToDefaultActionAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
	}

	@Override
	boolean valuateDefaultElement(IDefaultElement defaultElement) {
		// Matches only default elements that are the model's IAction type, not the JFace one.
		return defaultElement instanceof IAction;
	}
	
}
