/*
 * Navigates from a plug-in component to the job named by its "job" attribute, relying on the
 * inherited id-reference lookup. The action is available, and a target XPath is computed, only for
 * `IPluginComponent` elements. When the target is not found, the inherited notification runs first
 * and an information dialog follows.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IPluginComponent;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

/**
 * this action is responsible for navigating towards
 * the referenced job
 **/
public class GoToJobAction extends GoToElementByIdRefAction {

	/**
	 * This is the name of the attribute whose value the inherited lookup resolves as the job's id.
	 */
	private static final String ATTR_NAME = "job";

	public GoToJobAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart, ATTR_NAME);
	}

	public GoToJobAction(IWorkbenchPart workbenchPart, IMFElement context) {
		super(workbenchPart, context, ATTR_NAME);
	}

	protected boolean isAvailable(IMFElement model) {
		return (model instanceof IPluginComponent);
	}

	@Override
	protected void notifyTargetElementNotFound(IMFElement model, String xpath) {
		super.notifyTargetElementNotFound(model, xpath);
		Shell shell = Workbenches.getActiveShell();
		MessageDialog.openInformation(shell, "Missing Job", "The job is undefined or not correctly set");
	}

	@Override
	protected String computeTargetXPath(IMFElement model) {
		// Non-components get no XPath, which matches the availability rule in `isAvailable`.
		if(!(model instanceof IPluginComponent)) {
			return null;
		}
		return super.computeTargetXPath(model);
	}
	
}
