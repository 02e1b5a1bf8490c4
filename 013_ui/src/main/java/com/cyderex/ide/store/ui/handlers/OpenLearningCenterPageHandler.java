/*
 * Command handler that shows the workbench intro from the active window. When the workbench has an
 * intro, it creates the standard intro action, runs it once with an empty SWT event and then
 * disposes it. Any throwable is logged against the declaring bundle, and the handler returns null.
 */
package com.cyderex.ide.store.ui.handlers;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.osgi.Bundles;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.intro.IIntroManager;

public class OpenLearningCenterPageHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Declared outside the try so the finally block can dispose the action even when running
		// it throws.
		IWorkbenchAction action = null;
		try {
			IWorkbenchWindow workbenchWindow = HandlerUtil.getActiveWorkbenchWindow(event);
			IIntroManager introManager = workbenchWindow.getWorkbench().getIntroManager();
			// Without an intro no action is created and the handler does nothing.
			if (introManager.hasIntro()) {
				action = ActionFactory.INTRO.create(workbenchWindow);
				action.runWithEvent(new Event());
			}
		} catch (Throwable e) {
			Logs.logError(e, Bundles.getDeclaringBundle(getClass()));
		} finally {
			try {
				if (action != null) {
					action.dispose();
					action = null;
				}
			} catch (Throwable e) {
				Logs.logError(e, Bundles.getDeclaringBundle(getClass()));
			}
		}
		
		return null;
	}
	
}
