/*
 * Deploys a build output folder to an OpenShift application through the shared OpenShiftDeployer,
 * which reports back through one object acting as both Git progress monitor and upload monitor.
 * The deployer reads the account and application name from the launch configuration. The monitor
 * maps each Git task to a 1000-tick slice of the Eclipse monitor and shows throttled percentage
 * text. It also copies log messages to the launch log and to a timestamped file under the project
 * folder. A size-difference notice set during the deploy is logged once, at the next progress
 * refresh.
 */
package com.cyderex.ide.deploy.core.launching;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.common.primitives.Ints;
import com.cyderex.cloud.deploy.OpenShiftDeployer;
import com.cyderex.cloud.model.IOpenShiftService;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployHelper;
import com.cyderex.ide.deploy.core.IDeployer;
import com.cyderex.ide.deploy.core.LaunchLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jgit.lib.ProgressMonitor;

public class OpenShiftLaunchConfigurationDelegate  extends AbstractCloudDeployLaunchConfigurationDelegate {

	/**
	 * The launch delegate type.
	 */
	public static final String TYPE_ID = "com.cyderex.ide.deploy.core.OpenShiftLaunchConfigurationType"; //$NON-NLS-1$
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return "OpenShift";
	}
	
	@Override
	protected IDeployer createDeployer(DeployContext context) {
		return new OpenShiftApplicationDeployer(context);
	}

	private static class OpenShiftApplicationDeployer implements IDeployer {
		
		private final DeployContext context;
		
		OpenShiftApplicationDeployer(DeployContext context){
			this.context = context;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void deploy(File outputFolder, IProgressMonitor monitor) throws CoreException {
			try {
				// saturatedCast clamps the long length into int range, so a value above
				// Integer.MAX_VALUE becomes that maximum instead of wrapping to a negative number.
				monitor.beginTask("Opening Connection to OpenShift", Ints.saturatedCast(outputFolder.length()));
				ILaunchConfiguration launchConfig = context.getLaunchConfiguration();
				// The cast expects an OpenShift account. A mismatch throws ClassCastException,
				// which the catch wraps like any other exception.
				IOpenShiftService account = (IOpenShiftService) DeployHelper
						.getCloudService(launchConfig);
				
				String appName = LaunchConfigurations.getString(DeployLaunchAttribute.CLOUD_APPLICATION, launchConfig);
				CydeRexGitProgressMonitor pm = new CydeRexGitProgressMonitor(monitor, context);
				OpenShiftDeployer.deploy(account, appName, outputFolder,
						pm);
								
			} catch (Exception e) {
				// A RuntimeException whose message is exactly "STOP" ends the deploy quietly.
				// Other exceptions become a CoreException that keeps the cause.
				if (e instanceof RuntimeException && "STOP".equals(e.getMessage())) {
					return;
				}
				throw new CoreException(new Status(IStatus.ERROR,
						"com.cyderex.ide.deploy.core",
						"An error occurs deploying the WAR archive.", e));
			} finally {
				monitor.done();
			}
		}
		
	}
	
	private static class CydeRexGitProgressMonitor implements ProgressMonitor, OpenShiftDeployer.UploadMonitor {
		
		private final DeployContext context;
		private final IProgressMonitor monitor;
		private final File deployLogFile;
		/**
		 * Sub-monitor of the current Git task; it is null before the first beginTask and after
		 * endTask. lastWorked and totalWork describe that same task.
		 */
		private IProgressMonitor task;
		private String msg;
		private int lastWorked;
		private int totalWork;
		private String sizeDiff;
		private boolean showMessage = false;
		
		public CydeRexGitProgressMonitor(IProgressMonitor monitor, DeployContext context) {
			this.context = context;
			this.monitor = monitor;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			String now = sdf.format(new Date());
			deployLogFile = new File(context.getProjectFolder(), ".Temp~/OpenShiftDeploy/deploy_" + now + ".log");
			deployLogFile.getParentFile().mkdirs();
		}
		
		@Override
		public void start(int totalTasks) {
			// Each Git task later claims 1000 ticks, so 3 tasks begin a 3000-tick total.
			monitor.beginTask("", totalTasks * 1000);
		}

		@Override
		public void beginTask(String title, int totalWork) {
			// Closes any task still open, so its slice is used up before the next one starts.
			endTask();
			msg = title;
			lastWorked = 0;
			this.totalWork = totalWork;
			task = new SubProgressMonitor(monitor, 1000);
			// A task that announces zero work is shown as indeterminate rather than with a zero
			// total.
			if (this.totalWork == 0) {
				task.beginTask("", IProgressMonitor.UNKNOWN);
			} else {
				task.beginTask("", this.totalWork);
			}
			task.subTask(msg);
		}

		@Override
		public void update(int completed) {
			if (task == null) {
				return;
			}
			int cmp;
			// completed is a delta, and cmp is the running total for the current task.
			cmp = lastWorked + completed;
			// The first nonzero update is shown at once as "msg, count". After that, the text
			// refreshes only when the whole percent changes: with totalWork 200, going from 3 to 4
			// moves from 1% to 2% and refreshes, while 4 to 5 stays at 2% and does not.
			if (lastWorked == 0 && cmp > 0) {
			  /* Display the first update straightaway. */
			  task.subTask(msg + ", " + cmp);
			} else if (totalWork > 0
					/* Don't update too often, at most 100 calls per task. */
					&& (cmp * 100 / totalWork) != (lastWorked * 100 / totalWork)) {
			  StringBuilder m = new StringBuilder();
			  m.append(msg);
			  m.append(": ");
			  // The label is padded to 25 characters and the percent right-aligned in 3 columns,
			  // with the count padded to the width of the total; for example, 14 of 200 renders as
			  // "  7% ( 14/200)" after the padded label.
			  while (m.length() < 25)
				m.append(' ');
			  if (totalWork != 0) {
				// A pending size-difference notice is logged once, using totalWork as the number
				// of changed files, and then cleared.
				if(showMessage){
					logInfo("Found "+totalWork+" file(s) changed ("+sizeDiff+")");
					showMessage = false;
				}
				String twstr = String.valueOf(totalWork);
				String cmpstr = String.valueOf(cmp);
				while (cmpstr.length() < twstr.length())
				  cmpstr = " " + cmpstr;
				int pcnt = (cmp * 100 / totalWork);
				if (pcnt < 100)
				  m.append(' ');
				if (pcnt < 10)
				  m.append(' ');
				m.append(pcnt);
				m.append("% (");
				m.append(cmpstr);
				m.append("/");
				m.append(twstr);
				m.append(")");
			  } else {
				m.append(cmp);
			  }
			  task.subTask(m.toString());
			}
			// Work is forwarded on every call, even when the text is not refreshed, so the bar
			// still advances between refreshes.
			lastWorked = cmp;
			task.worked(completed);
		}

		@Override
		public void endTask() {
			// task is cleared in finally, so a failing done() still leaves no stale task.
			try {
				if (task != null)
					task.done();
			} finally {
				task = null;
			}
		}

		@Override
		public boolean isCancelled() {
			// During a task, cancellation is read from its sub-monitor; between tasks it is read
			// from the parent.
			if (task != null)
				return task.isCanceled();
			return monitor.isCanceled();
		}

		@Override
		public void setTaskName(String message) {
			monitor.setTaskName(message);
		}

		@Override
		public void done() {
			monitor.done();
		}

		@Override
		public void worked(int units) {
			monitor.worked(units);
		}

		@Override
		public void logInfo(String message) {
			LaunchLogger.logInfo(message, context);
			log(message);
		}

		@Override
		public void logVerbose(String message) {
			log(message);
		}

		@Override
		public void logError(String message, Throwable exception) {
			LaunchLogger.logError(message, exception, context);
			log(message);
			if(exception!=null){
				log(ExceptionUtils.getFullStackTrace(exception));
			}
		}

		/**
		 * Appends one timestamped UTF-8 line to the deploy log file. Write failures are swallowed
		 * so that logging never aborts the deploy.
		 */
		private void log(String message) {
			try {
				StringBuilder sb = new StringBuilder();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				sb.append('[').append(sdf.format(new Date())).append("] ").append(message).append('\n');
				// write file
				Files.append(sb.toString(), deployLogFile, Charsets.UTF_8);
			} catch (Throwable t) {
				// logging failures are ignored
			}
		}

		@Override
		public void subTask(String taskName) {
			monitor.subTask(taskName);
		}

		@Override
		public void setSizeDiff(String sizeDiff) {
			// Only stores the text and sets the flag; the message appears at the next percentage
			// refresh in update.
			this.sizeDiff = sizeDiff;
			showMessage = true;
		}

		
	}
}
