package com.cyderex.ide.deploy.ui.actions;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.debug.internal.ui.stringsubstitution.SelectedResourceManager;
import org.eclipse.debug.ui.actions.ContextualLaunchAction;
import org.eclipse.swt.widgets.Menu;

public final class BuildContextualLaunchAction extends ContextualLaunchAction {

	public BuildContextualLaunchAction() {
		// "cyderexBuild" is the launch mode id. It must match the mode LaunchActionHelper uses to
		// list configurations.
		super("cyderexBuild");
	}

	/**
	 * @see org.eclipse.debug.ui.actions.ContextualLaunchAction#fillMenu(org.eclipse.swt.widgets.Menu)
	 */
	@Override
	protected final void fillMenu(Menu menu) {
		// The resource of the active editor's input, or the first selected element that adapts to a
		// resource; none leaves the menu unfilled.
		IResource resource = SelectedResourceManager.getDefault().getSelectedResource();
		if (resource != null) {
			IProject project = resource.getProject();
			LaunchActionHelper.doFillMenu(menu, project);
		}
	}

}
