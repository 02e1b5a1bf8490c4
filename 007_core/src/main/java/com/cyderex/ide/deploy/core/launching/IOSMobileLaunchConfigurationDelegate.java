/*
 * Hooks for iOS builds that report to the mobile build dashboard held by the plugin's default
 * instance: build start marks the project as waiting with state RUNNING, and completion passes the
 * build result on as ready.
 */
package com.cyderex.ide.deploy.core.launching;

import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.mobile.dashboard.MobileBuildDashboard;
import com.cyderex.project.build.tool.BuildResult;

/**
 * A launching delegate for iOS builds.
 */
public final class IOSMobileLaunchConfigurationDelegate extends AbstractMobileLaunchConfigurationDelegate {

	/**
	 * The launch delegate type.
	 */
	public static final String TYPE_ID = "com.cyderex.ide.deploy.core.IOSMobileLaunchConfigurationType"; //$NON-NLS-1$
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return "iOS";
	}
	
	@Override
	protected void onBuildStart(String projectName) {
		DeployCore.getDefault().getMobileBuildDashboard().reportIosBuildWait(projectName, MobileBuildDashboard.WaitState.RUNNING);
	}
	
	@Override
	protected void onBuildCompleted(String projectName, BuildResult buildResult) {
		DeployCore.getDefault().getMobileBuildDashboard().reportIosBuildReady(projectName, buildResult);
	}
}
