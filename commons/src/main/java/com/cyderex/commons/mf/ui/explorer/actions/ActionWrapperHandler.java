/*
 * Handles a command by running an action of the active part, but only when that part is an
 * instance of the configured view class. The action is looked up by id and runs only if it is
 * enabled.
 */
package com.cyderex.commons.mf.ui.explorer.actions;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * A command handler running the global action of an id registered by the active view of a class.
 */
public class ActionWrapperHandler extends AbstractHandler {

	private final Class<? extends IViewPart> viewClass;

	private final String actionId;

	public ActionWrapperHandler(Class<? extends IViewPart> viewClass, String actionId) {
		this.viewClass = viewClass;
		this.actionId = actionId;
	}

	@Override
	public Object execute(ExecutionEvent event) {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		if (viewClass.isInstance(part)) {
			// The explorer view gives its own actions by id; any other view is asked for the
			// global action handler registered in its action bars.
			IAction action = part instanceof com.cyderex.commons.mf.ui.explorer.views.MFExplorerView
					? ((com.cyderex.commons.mf.ui.explorer.views.MFExplorerView) part).getActionById(actionId)
					: ((IViewPart) part).getViewSite().getActionBars().getGlobalActionHandler(actionId);
			if (action != null && action.isEnabled()) {
				action.run();
			}
		}
		// Returns null whether or not an action ran.
		return null;
	}
}
