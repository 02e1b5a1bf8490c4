package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.ide.core.operations.WebProjectClipboardHandler;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Restarts the local runtime (Tomcat) through the deploy UI plug-in's restart action, reached by
 * reflection like the other deploy calls of this plug-in.
 */
public class WRExplorerRestartRuntimeAction extends AbstractWRExplorerOutputAction {

	private static final String RESTART_ACTION_CLASS = "com.cyderex.ide.deploy.ui.tomcat.actions.RestartTomcatAction"; //$NON-NLS-1$

	public WRExplorerRestartRuntimeAction(IWorkbenchSite site) {
		super(site);
		setText("Restart Runtime");
		setToolTipText(getText());
	}

	/** Enabled for one web or data-service project when the deploy plug-in is installed. */
	public void selectionChanged(IStructuredSelection selection) {
		setEnabled(WebProjectClipboardHandler.DEPLOY_PLUGIN_ENABLED
				&& ConfigurationOptionsHelper.supportCydeRexCtxSubMenu() && getWRProject(selection, false) != null);
	}

	public void run(IStructuredSelection selection) {
		try {
			IWorkbenchWindowActionDelegate delegate = (IWorkbenchWindowActionDelegate) WebProjectClipboardHandler.DEPLOY_UI_PLUGIN_CLASS
					.getClassLoader().loadClass(RESTART_ACTION_CLASS).getConstructor().newInstance();
			delegate.init(getSite().getWorkbenchWindow());
			delegate.run((IAction) delegate);
		} catch (Exception e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			ExceptionDialog.openException(getShell(), "Error", "Error restarting the runtime", e);
		}
	}
}
