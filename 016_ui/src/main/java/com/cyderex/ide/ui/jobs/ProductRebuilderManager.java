/*
 * Cleans every workspace project once after the product build id changes, so builds made by an
 * earlier product version are discarded. The build id of the last cleaned product is kept in the
 * startup plugin's preference store. Test mode and the skip.product.rebuild system property turn
 * the check off, while the wr.dev.environment property forces a clean on each call.
 */
package com.cyderex.ide.ui.jobs;

import com.google.common.base.Strings;
import com.cyderex.commons.startup.ProductUtils;
import com.cyderex.commons.startup.RunningMode;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Rebuild protection after product upgrade (checking revision built).
 * Can be skipped via special system property.
 */
public final class ProductRebuilderManager {
	private static final boolean DEBUG = "".equals("x");
	/**
	 * Preference key holding the build id the workspace was last cleaned for.
	 */
	private static final String PREF_NAME = "com.cyderex.ide.last-build-id";
	
	private ProductRebuilderManager() {
	}
	
	public static void manageRebuildAfterProductUpdate() {
		if (RunningMode.isTestsMode()) {
			// ignore during test executions
			return;
		}
		if ("true".equals(System.getProperty("skip.product.rebuild"))) {
			return;
		}
		IPreferenceStore preferenceStore = WRUIStartupPlugin.getDefault().getPreferenceStore();
		String lastBuildId =  Strings.nullToEmpty(preferenceStore.getString(PREF_NAME));
		String currentBuildId = Strings.nullToEmpty(ProductUtils.BUILD_ID);
		// A clean is needed when the dev-environment property is true, when no id has been stored
		// yet, or when the stored id differs from the current one.
		boolean changed = "true".equals(System.getProperty("wr.dev.environment"));
		changed |= Strings.isNullOrEmpty(lastBuildId);
		changed |= !lastBuildId.equals(currentBuildId);
		if (DEBUG) {
			System.err.println(new StringBuilder("Build ids ").append(lastBuildId).append(" vs ").append(currentBuildId).append(" changed ? ... ").append(changed).toString());
		}
		if (!changed) {
			return;
		}
		// The new id is stored before the job runs, so a clean that is skipped, fails or is
		// cancelled is not retried on the next start.
		preferenceStore.setValue(PREF_NAME, currentBuildId);
		final WorkspaceJob cleanJob = new WorkspaceJob("Cleaning all projects after product update"){
			@Override
			public boolean belongsTo(Object family) {
				// Joining the manual-build family lets code that waits for or cancels manual
				// builds also reach this job.
				return ResourcesPlugin.FAMILY_MANUAL_BUILD.equals(family);
			}

			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				// The clean only happens when auto-building is on; otherwise the job does nothing
				// and still reports OK.
				if (workspace.isAutoBuilding()) {
					if (DEBUG) {
						System.err.println("Clean!");
					}
					workspace.build(IncrementalProjectBuilder.CLEAN_BUILD, monitor);
				} else {
					if (DEBUG) {
						System.err.println("Skip clean job due to no auto building!");
					}
				}
				return Status.OK_STATUS;
			}
		}; 
		// The workspace build rule stops this job from running alongside other builds.
		cleanJob.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
		// Marked as a user job, so its progress is shown to the user.
		cleanJob.setUser(true);
		cleanJob.schedule();
	}
}
