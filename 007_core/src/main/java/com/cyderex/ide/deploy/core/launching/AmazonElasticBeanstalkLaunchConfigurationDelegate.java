/*
 * Deploys a WAR file to Amazon Elastic Beanstalk as the deployer of a cloud deploy launch. The
 * deployer reads the application, environment and bucket names from the launch configuration,
 * builds a DeployPacket and passes it to AmazonDeployer together with a progress listener. That
 * listener feeds uploaded byte counts to the monitor, rewrites the task name with a size summary
 * every two seconds, and aborts the upload when the monitor is canceled. When the deploy returns
 * an environment description, its endpoint is logged as the deploy URL.
 */
package com.cyderex.ide.deploy.core.launching;

import com.amazonaws.services.elasticbeanstalk.model.EnvironmentDescription;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.google.common.primitives.Ints;
import com.cyderex.cloud.deploy.AmazonDeployer;
import com.cyderex.cloud.deploy.DeployPacket;
import com.cyderex.cloud.model.IAmazonElasticBeanstalkService;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeployHelper;
import com.cyderex.ide.deploy.core.IDeployer;
import com.cyderex.ide.deploy.core.LaunchLogger;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;

public final class AmazonElasticBeanstalkLaunchConfigurationDelegate extends AbstractCloudDeployLaunchConfigurationDelegate {

	public static final String TYPE_ID = "com.cyderex.ide.deploy.core.AmazonElasticBeanstalkLaunchConfigurationType";

	/**
	 * Keeps the context so the configuration, project name and start time can be read when deploy
	 * runs.
	 */
	static class AmazonElasticBeanstalkDeployer implements IDeployer{
		private final DeployContext context;

		AmazonElasticBeanstalkDeployer(DeployContext context) {
			this.context = context;
		}
		public void deploy(File warFile, final IProgressMonitor monitor) throws CoreException {
			try {
				// Total work equals the file size; saturatedCast caps it at Integer.MAX_VALUE for
				// files larger than that.
				monitor.beginTask("Opening Connection to Amazon", Ints.saturatedCast(warFile.length()));
				final long totalToSend = warFile.length();
				ProgressListener progress = new ProgressListener() {
					// Per-upload counters: lastTime and delta cover the current reporting window,
					// totalWritten covers the whole upload.
					long lastTime = System.currentTimeMillis();
					long delta;
					long totalWritten = 0;

					public void progressChanged(ProgressEvent progressEvent) {
						long deltaCount = progressEvent.getBytesTransfered();
						this.totalWritten += deltaCount;
						monitor.worked(Ints.saturatedCast(deltaCount));
						this.delta += deltaCount;
						// Refreshes the task name only when more than two seconds have passed,
						// then starts a new window by resetting lastTime and delta.
						if (System.currentTimeMillis()-lastTime>2000) {
							int kbs = (int)(delta/(System.currentTimeMillis()-lastTime))*1000;
							monitor.setTaskName("Sending Data: "+FileUtils.byteCountToDisplaySize(totalWritten)+" of "+FileUtils.byteCountToDisplaySize(totalToSend)+" ("+FileUtils.byteCountToDisplaySize(kbs)+" sec)");
							this.lastTime = System.currentTimeMillis();
							this.delta = 0;
						}
						if(monitor.isCanceled()) {
							// Throwing from the callback is how cancellation stops the upload; the
							// catch below recognises the "STOP" message.
							throw new RuntimeException("STOP");
						}
					}
				};
				ILaunchConfiguration configuration = context.getLaunchConfiguration();
				final String appName = LaunchConfigurations.getString(DeployLaunchAttribute.CLOUD_APPLICATION, configuration);
				DeployPacket deployPacket = new DeployPacket(appName, warFile);
				// The packet also carries the project name, the context start time, the
				// configuration name and the IDE feature version.
				deployPacket.setDeployerInfo(context.getProject().getName(), context.getTime(), configuration.getName(), DeployHelper.getIDEFeatureVersion());
				deployPacket.setEnviromentName(LaunchConfigurations.getString(DeployLaunchAttribute.CLOUD_ENVIRONMENT, configuration));
				deployPacket.setBucketName(LaunchConfigurations.getString(DeployLaunchAttribute.CLOUD_BUCKET, configuration));
				IAmazonElasticBeanstalkService service =
						(IAmazonElasticBeanstalkService)DeployHelper.getCloudService(configuration);
				EnvironmentDescription descr = AmazonDeployer.deploy(service, deployPacket, progress);
				if (descr != null) {
					String url = descr.getEndpointURL();
					if (url != null) {
						if (url.indexOf("://") == -1) {
							url = "http://" + url;
						}
						LaunchLogger.logInfo("Deploy URL: " + url, context);
					}
				}
			} catch (Exception e) {
				// cancellation requested by the progress listener
				if (e instanceof RuntimeException && "STOP".equals(e.getMessage())) {
					// Returns normally, so a user cancel is not turned into a CoreException.
					return;
				}
				throw new CoreException(Statuses.getErrorStatus(e, "An error occurs deploying the WAR archive.",
						DeployCore.getDefault().getBundle()));
			} finally {
				// Runs on every path, including the cancel return.
				monitor.done();
			}
		}
	}

	@Override
	public String getName() {
		return "Amazon Elastic Beanstalk";
	}

	@Override
	protected IDeployer createDeployer(DeployContext context) {
		return new AmazonElasticBeanstalkDeployer(context);
	}

}
