/*
 * Android variant of the mobile build launch: it names the platform "Android" and reports to the
 * mobile build dashboard, first as running when the build starts, then with the build result.
 */
package com.cyderex.ide.deploy.core.launching;

import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.mobile.dashboard.MobileBuildDashboard;
import com.cyderex.project.build.tool.BuildResult;

public final class AndroidMobileLaunchConfigurationDelegate extends AbstractMobileLaunchConfigurationDelegate {

	public static final String TYPE_ID = "com.cyderex.ide.deploy.core.AndroidMobileLaunchConfigurationType";

	@Override
	public String getName() {
		return "Android";
	}

	@Override
	protected void onBuildStart(String projectName) {
		DeployCore.getDefault().getMobileBuildDashboard()
				.reportAndroidBuildWait(projectName, MobileBuildDashboard.WaitState.RUNNING);			
	}

	@Override
	protected void onBuildCompleted(String projectName, BuildResult buildResult) {
		DeployCore.getDefault().getMobileBuildDashboard()
			.reportAndroidBuildReady(projectName, buildResult);		
	}


}
