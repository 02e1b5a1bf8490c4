package com.cyderex.cloud.deploy;

import com.cyderex.cloud.model.IOpenShiftService;
import com.cyderex.cloud.model.OpenShiftService;
import com.openshift.client.IApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ProgressMonitor;

/**
 * Deploys an exploded web application to an OpenShift (v2) Tomcat application: clones the
 * application's git repository, replaces <code>webapps/ROOT</code> with the folder, commits and
 * pushes (the SSH key of the user's ~/.ssh is used).
 */
public final class OpenShiftDeployer {

	/** Follows the git transfer and logs the deployment. */
	public interface UploadMonitor extends ProgressMonitor {

		void setTaskName(String message);

		void worked(int units);

		void done();

		void logInfo(String message);

		void logVerbose(String message);

		void logError(String message, Throwable exception);

		/** A step of the deployment begins (e.g. "Cloning", "Pushing"). */
		default void subTask(String taskName) {
		}

		/** The size of what is about to be pushed, for the next progress message. */
		default void setSizeDiff(String sizeDiff) {
		}
	}

	private OpenShiftDeployer() {
	}

	public static void deploy(IOpenShiftService account, String applicationName, File folder, UploadMonitor monitor) throws Exception {
		OpenShiftService service = account instanceof OpenShiftService ? (OpenShiftService) account : new OpenShiftService(account.getId(),
				account.getName(), account.getUsername(), account.getPassword(), account.getServerURL());
		monitor.setTaskName("Looking up application " + applicationName);
		IApplication application = service.getApplication(applicationName);
		if (application == null) {
			throw new IOException("No OpenShift application '" + applicationName + "' in account " + account.getName());
		}
		File workDir = Files.createTempDirectory("openshift-deploy").toFile();
		try {
			monitor.subTask("Cloning");
			monitor.logInfo("Cloning " + application.getGitUrl());
			Git git = Git.cloneRepository().setURI(application.getGitUrl()).setDirectory(workDir).setProgressMonitor(monitor).call();
			try {
				File root = new File(workDir, "webapps/ROOT");
				FileUtils.deleteDirectory(root);
				FileUtils.copyDirectory(folder, root);
				git.add().addFilepattern(".").call();
				git.add().setUpdate(true).addFilepattern(".").call();
				git.commit().setMessage("Deployed by CydeRex IDE").call();
				monitor.subTask("Pushing");
				monitor.setSizeDiff(FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(folder)));
				monitor.logInfo("Pushing to " + application.getGitUrl());
				git.push().setProgressMonitor(monitor).call();
				monitor.logInfo("Deployed " + applicationName);
			} finally {
				git.close();
			}
		} catch (Exception e) {
			monitor.logError("Deployment of " + applicationName + " failed", e);
			throw e;
		} finally {
			FileUtils.deleteQuietly(workDir);
			monitor.done();
		}
	}
}
