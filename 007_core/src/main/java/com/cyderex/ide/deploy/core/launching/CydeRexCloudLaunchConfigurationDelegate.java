/*
 * Deploys a web project's build output to CydeRex Cloud by uploading the output folder to each
 * controller of the target application's server. The delegate first validates the launch
 * configuration and supplies a private deployer to the inherited launch flow. It also appends a
 * browser job when a public URL is set. The deployer resolves the account, client, domain and
 * application in that order, and wakes a suspended free application before reading its server.
 * Each controller upload gets its own progress slice and an upload monitor that copies messages to
 * the launch log and to a timestamped log file under the project folder.
 */
package com.cyderex.ide.deploy.core.launching;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.cyderex.cloud.ApplicationServer;
import com.cyderex.cloud.CloudApplication;
import com.cyderex.cloud.Controller;
import com.cyderex.cloud.UploadMonitor;
import com.cyderex.cloud.CydeRexCloudClientFactory;
import com.cyderex.cloud.CydeRexCloudUtils;
import com.cyderex.cloud.client.CloudStatus;
import com.cyderex.cloud.client.Domain;
import com.cyderex.cloud.client.CydeRexCloudClient;
import com.cyderex.cloud.model.ICloudService;
import com.cyderex.cloud.model.ICydeRexCloudService;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployHelper;
import com.cyderex.ide.deploy.core.IDeployer;
import com.cyderex.ide.deploy.core.LaunchLogger;
import com.cyderex.ide.deploy.core.jobs.OpenCloudApplicationInBrowserJob;
import com.cyderex.ide.model.IWebProject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Deploys to CydeRex Cloud and, when a public URL is configured, adds a job that opens the
 * application in the browser.
 */
public class CydeRexCloudLaunchConfigurationDelegate extends AbstractCloudDeployLaunchConfigurationDelegate {

	/**
	 * The launch delegate type.
	 */
	public static final String TYPE_ID = "com.cyderex.ide.deploy.core.CydeRexCloudLaunchConfigurationType"; //$NON-NLS-1$
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return "CydeRex Cloud";
	}
	
	@Override
	protected IDeployer createDeployer(DeployContext context) throws CoreException {
		return new CydeRexCloudDeployer(context);
	}
	
	@Override
	protected List<Job> createJobs(DeployContext context) throws CoreException {
		// Starts from the inherited job list and may only append to it. An absent or blank public
		// URL attribute (the default is an empty string) adds no browser job.
		List<Job> jobs = super.createJobs(context);
		if(context.getLaunchConfiguration()!=null){
			String publicUrl = context.getLaunchConfiguration().getAttribute(DeployLaunchAttribute.APP_PUBLIC_URL.getKey(), "");
			if(!StringUtils.isBlank(publicUrl)){
				jobs.add(new OpenCloudApplicationInBrowserJob("Open in Browser", publicUrl));
			}
		}
		return jobs;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean checkDeployPreconditions(IProject project, ILaunchConfiguration launchConfiguration)
			throws CoreException {
		// Checks run in a fixed order: a null configuration, then an unresolvable cloud account,
		// then a blank application name. Each failure throws a CoreException naming the
		// configuration rather than returning false, and the base class check is reached only when
		// all three pass.
		if (launchConfiguration == null) {
			throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.deploy.core",
					"Invalid null launch configuration"));
		}
		ICloudService account = DeployHelper
				.getCloudService(launchConfiguration);
		if (account == null) {
			throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.deploy.core",
					"Unrecognized cloud account for launch configuration '"
							+ launchConfiguration.getName() + "'"));
		}
		String appName = LaunchConfigurations.getString(DeployLaunchAttribute.CLOUD_APPLICATION, launchConfiguration);
		if (StringUtils.isBlank(appName)) {
			throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.deploy.core",
					"Unspecified application for launch configuration '"
							+ launchConfiguration.getName() + "'"));
		}
		return super.checkDeployPreconditions(project, launchConfiguration);
	}
	
	@Override
	public void doLaunch(ILaunchConfiguration configuration,
		       IWebProject rootElement, IProgressMonitor monitor)
		       throws CoreException {
		super.doLaunch(configuration, rootElement, monitor);
	}

	/**
	 * Deployer bound to one deploy context. It reads the account and application name from the
	 * context's launch configuration when deploy runs, not when it is constructed.
	 */
	private static class CydeRexCloudDeployer implements IDeployer {
		
		private final DeployContext context;
		
		CydeRexCloudDeployer(DeployContext context){
			this.context = context;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void deploy(File outputFolder, IProgressMonitor monitor) throws CoreException {
			try {
				// The total of 52 ticks is 50 shared by the controller uploads, plus one after the
				// domain is found and one after the application server is validated.
				monitor.beginTask("Deploying Application", 50 + 1 + 1);
				String appName = LaunchConfigurations.getString(DeployLaunchAttribute.CLOUD_APPLICATION, context.getLaunchConfiguration());
				// The cast expects a CydeRex Cloud account. Any other account type raises
				// ClassCastException, which the catch below wraps in a CoreException.
				ICydeRexCloudService account = (ICydeRexCloudService) DeployHelper
						.getCloudService(context.getLaunchConfiguration());
				CydeRexCloudClient client = CydeRexCloudClientFactory
						.getClient(account.getApiKey(), account.getSecretKey());
				Domain domain = CydeRexCloudUtils.getDomain(client);
				if (domain == null) {
					throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.deploy.core",
							"Unable to retrieve domain for cloud account "+account.getName()));
				}
				monitor.worked(1);
				CloudApplication app = CydeRexCloudUtils.getApplication(client, domain, appName);
				// Only a suspended free application is woken. After the wait, the application is
				// fetched again so that the server and controllers read below come from the
				// refreshed object.
				if(app.isFreeApplication() && app.getStatus()==CloudStatus.SUSPENDED){
					waitForApplicationRunning(app, account, monitor);
					app = CydeRexCloudUtils.getApplication(client, domain, appName);
				}
				// Qualified name used only in error messages; for example, domain "acme" and
				// application "shop" give "acme-shop".
				String qAppName = domain.getName() +"-"+appName;
				ApplicationServer appSvr = app.getApplicationServer();
				if(appSvr==null){
					throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.deploy.core",
							"Invalid cloud application '"+qAppName+"'"));
				}
				if (appSvr.getControllers().isEmpty()) {
					throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.deploy.core",
							"Unable to compute the controller URL(s) for application '"+qAppName+"' having status "+app.getStatus()));
				}
				monitor.worked(1);
				List<Controller> controllers = appSvr.getControllers();
				// Integer division splits the 50 upload ticks evenly, so with 3 controllers each
				// gets 16 and 48 are reported before monitor.done(). The emptiness check above
				// keeps the divisor nonzero.
				int ticks = 50 / controllers.size();
				for (Controller controller : controllers) {
					// Each controller gets a fresh upload monitor and so its own log file, except
					// that monitors created in the same second share one file name and append to
					// it.
					UploadMonitor uploadMonitor = new CydeRexCloudUploadMonitor(context, new SubProgressMonitor(monitor, ticks));
					controller.upload(outputFolder, uploadMonitor);
				}

			} catch (Throwable t) {
				// A RuntimeException whose message is exactly "STOP" ends the deploy quietly.
				// Every other Throwable, including errors, is wrapped in a CoreException that
				// keeps the cause.
				if (t instanceof RuntimeException && "STOP".equals(t.getMessage())) {
					return;
				}
				throw new CoreException(new Status(IStatus.ERROR,
						"com.cyderex.ide.deploy.core",
						"An error occurs deploying the application.", t));
			} finally {
				// Runs after success, a quiet stop or a failure, so the monitor is completed in
				// every case.
				monitor.done();
			}
		}
		
	}
	
	/**
	 * Triggers the application wake-up if suspended and waits, for a limited
	 * time, until it is running.
	 * 
	 * @param app
	 *            the application to wake.
	 * @param service
	 *            the cloud service related to the application to wake.
	 * @param monitor
	 *            a progress monitor.
	 * @throws CoreException
	 *             if the wake-up request or the status check fails.
	 */
	public static void waitForApplicationRunning(
			CloudApplication app, ICydeRexCloudService service, IProgressMonitor monitor) throws CoreException {
		// Returns at once for a running application. Otherwise the sub-task label says waking-up
		// for a suspended application and provisioning for any other status, with "Free " added
		// for free applications.
		if (app.getStatus() == CloudStatus.RUNNING) {
			return;
		}
		String type = app.isFreeApplication() ? "Free " : "";
		if (app.getStatus() == CloudStatus.SUSPENDED) {
			monitor.subTask("Waking-up " + type + "Application");
		} else {
			monitor.subTask("Provisioning " + type + " Application");
		}
		try {
			// Only a suspended application gets a wake-up request; other states that are not
			// running are just polled.
			if (app.getStatus() == CloudStatus.SUSPENDED) {
				CydeRexCloudClient client = CydeRexCloudClientFactory.getClient(
						service.getApiKey(), service.getSecretKey());
				client.wakeupApplication(app.getDomain().getName(), app.getName());
			}
			// Polls every 2 seconds until the status reads running, the monitor is cancelled, or
			// 15 minutes (900,000 ms) pass. Reaching the timeout returns normally without an
			// exception.
			long start = System.currentTimeMillis();
			long timeoutMs = 15 * 60 * 1000;
			do {
				if (app.getStatus() == CloudStatus.RUNNING || monitor.isCanceled()) {
					return;
				}
				Thread.sleep(2000);
			} while (System.currentTimeMillis() - start <= timeoutMs);
		} catch (Throwable t) {
			throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.deploy.core",
					"An error occurred checking status for application '" 
							+ app.getDomain().getName()+ '-' + app.getName() + "'", t));
		}
	}
	
	/**
	 * Forwards upload progress to its slice of the deploy monitor. Launch log messages get a
	 * three-space indent, and a timestamped file log is kept under CydeRexCloud.
	 */
	private static class CydeRexCloudUploadMonitor implements UploadMonitor {
			
		private final DeployContext context;
		private final IProgressMonitor monitor;
		/**
		 * The path is fixed at construction as deploy_ plus a yyyyMMddHHmmss stamp under
		 * .Temp~/CydeRexCloud. The parent folders are created here so that later appends only have
		 * to create the file.
		 */
		private final File deployLogFile;
			
		CydeRexCloudUploadMonitor(DeployContext context, IProgressMonitor monitor) {
			this.context = context;
			this.monitor = monitor;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			String now = sdf.format(new Date());
			deployLogFile = new File(context.getProjectFolder(), ".Temp~/CydeRexCloud/deploy_" + now + ".log");
			deployLogFile.getParentFile().mkdirs();
		}

		@Override
		public void beginTask(String title, int totalWork) {
			monitor.beginTask(title, totalWork);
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

		/**
		 * Info and error messages reach both the launch log and the file, while verbose messages
		 * go only to the file.
		 */
		@Override
		public void logInfo(String message) {
			LaunchLogger.logInfo("   " + message, context);
			log(message);
		}

		@Override
		public void logVerbose(String message) {
			log(message);
		}

		@Override
		public void logError(String message, Throwable e) {
			LaunchLogger.logError("   " + message, e, context);
			log(message);
			// A null exception logs only the message. Otherwise the full stack trace follows as
			// its own timestamped entry.
			if(e!=null){
				log(ExceptionUtils.getFullStackTrace(e));
			}
		}

		/**
		 * Appends one line in the form "[yyyy-MM-dd HH:mm:ss] message" in UTF-8. Any write failure
		 * is swallowed, so logging never aborts an upload.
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
	}
}
