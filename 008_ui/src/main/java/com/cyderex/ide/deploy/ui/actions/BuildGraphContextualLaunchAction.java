/*
 * Drop-down build action for the graph, identified by its class name and shown with the build
 * image and a "Build" tooltip.
 */
package com.cyderex.ide.deploy.ui.actions;

import com.cyderex.ide.deploy.ui.graphics.DeployImage;

public final class BuildGraphContextualLaunchAction extends AbstactGraphContextualLaunchAction {

	public BuildGraphContextualLaunchAction() {
		setId(getClass().getName());
		setImageDescriptor(DeployImage.BUILD.getDescriptor());
		setToolTipText("Build");
	}

}
