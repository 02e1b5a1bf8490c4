/*
 * Hooks for Windows builds that report to the mobile build dashboard held by the plugin's default
 * instance: build start marks the project as waiting with state RUNNING, and completion passes the
 * build result on to the dashboard as ready.
 */
package com.cyderex.ide.deploy.core.launching;

import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.mobile.dashboard.MobileBuildDashboard;
import com.cyderex.project.build.tool.BuildResult;

/**
 * A launching delegate for Windows builds.
 */
public final class WindowsMobileLaunchConfigurationDelegate extends AbstractMobileLaunchConfigurationDelegate {

	/**
	 * The launch delegate type.
	 */
	public static final String TYPE_ID = "com.cyderex.ide.deploy.core.WindowsMobileLaunchConfigurationType"; //$NON-NLS-1$
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return "Windows";
	}
	
	@Override
	protected void onBuildStart(String projectName) {
		DeployCore.getDefault().getMobileBuildDashboard().reportWindowsBuildWait(projectName, MobileBuildDashboard.WaitState.RUNNING);
	}
	
	@Override
	protected void onBuildCompleted(String projectName, BuildResult buildResult) {
		DeployCore.getDefault().getMobileBuildDashboard().reportWindowsBuildReady(projectName, buildResult);
	}
}
