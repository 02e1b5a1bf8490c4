/*
 * Holds deploy-wide identifiers: the launch mode and launch group ids, the preference page id, the
 * web content folder name and the two launch modes.
 */
package com.cyderex.ide.deploy.core;

import com.google.common.base.Preconditions;

public final class DeployConstants {
	
	/**
	 * DEPLOY and BUILD each carry an archive folder name and the message shown while running.
	 */
	public static enum LaunchMode {
		DEPLOY("Deploy", "Deploying"),
		BUILD("Build", "Building");
		
		public final String archiveFolderName;
		public final String runningMessage;
		private LaunchMode(String archiveFolderName, String runningMessage) {
			this.archiveFolderName = archiveFolderName;
			this.runningMessage = runningMessage;
		}
		
	}

	public static final String RUNTIME_PREFERENCE_PAGE_ID = "com.cyderex.ide.ui.preferences.RuntimePreferencePage";
	public static final String LAUNCH_MODE_ID = "cyderexBuild";
	public static final String LAUNCH_GROUP_ID = "com.cyderex.ide.build.launchGroup";
	
	public static final String CONTENT_FILES_DIR_NAME = "WebContent";
	
	/**
	 * The private constructor keeps this holder of static members from being instantiated
	 * elsewhere.
	 */
	private DeployConstants() {
		Preconditions.checkState(LaunchMode.DEPLOY.archiveFolderName.equals("Deploy"));
	}
}
