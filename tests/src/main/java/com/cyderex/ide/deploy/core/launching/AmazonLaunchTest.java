/*
 * Runs a full Elastic Beanstalk deploy launch against a local AWS server and checks what lands
 * there: the uploaded WAR in the bucket folder, the application's version list, the environment's
 * version label and the logged Deploy URL. setUp accepts the licence and points the deploy_loc and
 * webapps_loc variables into a temp folder. It then starts the server, sets the endpoint property,
 * creates the account with its application and bucket, registers account and listener, and writes
 * a small model into a new project; tearDown undoes these steps. Each test calls launch() with an
 * environment and a bucket, then reads the Recorder's outcome and messages.
 */
package com.cyderex.ide.deploy.core.launching;

import static com.cyderex.ide.deploy.DeployTests.acceptLicence;
import static com.cyderex.ide.deploy.DeployTests.clearLicence;
import static com.cyderex.ide.deploy.DeployTests.launchAndWait;
import static com.cyderex.ide.deploy.DeployTests.storeVariables;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.amazonaws.services.elasticbeanstalk.model.CreateApplicationVersionRequest;
import com.amazonaws.services.elasticbeanstalk.model.CreateEnvironmentRequest;
import com.amazonaws.services.elasticbeanstalk.model.EnvironmentDescription;
import com.cyderex.cloud.model.AmazonElasticBeanstalkService;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.eclipse.cloud.core.CloudCore;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.deploy.DeployTests.Recorder;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.stubs.aws.AwsServer;

/**
 * An "Amazon Elastic Beanstalk" configuration generates the project, packs it into a WAR, uploads it to
 * the configured S3 bucket, registers it as an application version, puts the environment on it and logs the
 * environment's URL (the plain AWS stand-in, started here on a free port and named by the cyderex.aws.endpoint
 * setting).
 */
public class AmazonLaunchTest {

	/**
	 * The uploaded WAR is named after this project, as awsshop-<digits>.war in the first test.
	 */
	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("awsshop");
	private Map<String, String> savedVariables;
	private File workDir;
	private AwsServer server;
	private AmazonElasticBeanstalkService account;

	private final Recorder listener = new Recorder(false);

	/** Reading the model is behind the licence: the state an accepted licence leaves. */
	@Before
	public void setUp() throws Exception {
		acceptLicence();
		workDir = Files.createTempDirectory("aws").toFile();
		// storeVariables returns the earlier values, which tearDown stores back, so the variables
		// are left as they were.
		savedVariables = storeVariables("deploy_loc", new File(workDir, "deploy").getPath(),
				"webapps_loc", new File(workDir, "webapps").getPath());
		// Port 0 lets the server take a free port; it keeps its data under the aws folder, which
		// is why the first test lists the bucket's files at aws/s3/shopwars/shop.
		server = new AwsServer(0, new File(workDir, "aws"), new JSONArray());
		server.start();
		// The property is set before the account's first call below, so those calls go to this
		// server.
		System.setProperty(AmazonElasticBeanstalkService.ENDPOINT_PROPERTY, server.getUrl());
		account = new AmazonElasticBeanstalkService(CloudCore.newId(), "Acme AWS", "AKIDEXAMPLE", "secret", "us-east-1");
		// Application "shop" and bucket "shopwars" exist before any launch;
		// missingBucketStopsTheDeploy names a different bucket to reach the failing path.
		account.createApplicationDescriptionCallable("shop").call();
		account.createBucketCallable("shopwars").call();
		// Registered with CloudCore, since the launch configuration names the account only by its
		// id.
		CloudCore.getDefault().addCloudService(account);
		DeployCore.getDefault().addDeployListener(listener);

		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		String model = "<WebProject id='prj' name='Shop'><ServiceDataProviders id='sdp'/><DomainModel id='dm'/><WebModel id='wm'>"
				+ "<SiteView id='sv1' name='Public'><Page id='sv1#page1' name='Home'/></SiteView></WebModel></WebProject>";
		project.getFile("Model.wr").create(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	@After
	public void tearDown() throws Exception {
		// Teardown runs roughly in reverse of setUp: listener and account are removed and the
		// endpoint property cleared before the server stops.
		DeployCore.getDefault().removeDeployListener(listener);
		CloudCore.getDefault().deleteCloudService(account);
		System.clearProperty(AmazonElasticBeanstalkService.ENDPOINT_PROPERTY);
		server.stop();
		WRVariablesUtils.storeVariables(savedVariables);
		// The model is unregistered before the project is deleted, so no registration for Model.wr
		// carries over to the next test's project of the same name.
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		FileUtils.deleteQuietly(workDir);
		clearLicence();
	}

	private void launch(String environment, String bucket) throws Exception {
		// Each call builds a new DEPLOY-mode configuration for the project; only the environment
		// and the bucket vary between tests, and the application is always "shop".
		ILaunchConfigurationWorkingCopy configuration = DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault()
				.getLaunchManager().getLaunchConfigurationType(AmazonElasticBeanstalkLaunchConfigurationDelegate.TYPE_ID), project,
				null, DeployConstants.LaunchMode.DEPLOY);
		configuration.setAttribute(DeployLaunchAttribute.CLOUD_SERVICE.getKey(), account.getId());
		configuration.setAttribute(DeployLaunchAttribute.CLOUD_APPLICATION.getKey(), "shop");
		configuration.setAttribute(DeployLaunchAttribute.CLOUD_ENVIRONMENT.getKey(), environment);
		configuration.setAttribute(DeployLaunchAttribute.CLOUD_BUCKET.getKey(), bucket);
		// Saving and launching happen inside the callback handed to launchAndWait, which waits on
		// the listener for the launch's outcome.
		launchAndWait(listener, () -> configuration.doSave().launch("cyderexBuild", new NullProgressMonitor(), false));
	}

	/** The environment the configuration names runs the first version; the deploy puts it on the new one. */
	@Test
	public void deploysTheWarToTheEnvironment() throws Exception {
		// Version v1 and the environment shopenv running it are made directly through the
		// Beanstalk client, so the deploy finds an existing environment to move.
		account.beanstalk().createApplicationVersion(new CreateApplicationVersionRequest("shop", "v1"));
		account.beanstalk().createEnvironment(new CreateEnvironmentRequest("shop", "shopenv").withVersionLabel("v1"));
		launch("shopenv", "shopwars");

		assertEquals(String.valueOf(listener.messages), "done", listener.outcome);
		File[] wars = new File(workDir, "aws/s3/shopwars/shop").listFiles();
		assertEquals(1, wars.length);
		// The version label is the WAR name without its extension: an upload named
		// awsshop-1700.war gives awsshop-1700, which must follow v1 in the versions list and be
		// the environment's label.
		assertTrue(wars[0].getName(), wars[0].getName().matches("awsshop-\\d+\\.war"));
		try (ZipFile war = new ZipFile(wars[0])) {
			assertTrue(war.getEntry("WEB-INF/web.xml") != null);
		}
		String version = wars[0].getName().replace(".war", "");
		assertEquals(Arrays.asList("v1", version), account.getApplicationDescriptionListCallable().call().get(0).getVersions());
		List<EnvironmentDescription> environments = account.getEnvironmentDescriptionListCallable("shop").call();
		assertEquals(1, environments.size());
		assertEquals(version, environments.get(0).getVersionLabel());
		assertTrue(String.valueOf(listener.messages), listener.messages.contains("Deploy URL: http://localhost/shopenv"));
	}

	/** An environment the application does not have yet is made, on a Tomcat platform. */
	@Test
	public void newEnvironmentIsCreated() throws Exception {
		// Nothing is made beforehand, so the only environment afterwards is the one the deploy
		// created.
		launch("shoptest", "shopwars");

		assertEquals(String.valueOf(listener.messages), "done", listener.outcome);
		EnvironmentDescription environment = account.getEnvironmentDescriptionListCallable("shop").call().get(0);
		assertEquals("shoptest", environment.getEnvironmentName());
		assertTrue(environment.getSolutionStackName(), environment.getSolutionStackName().contains("Tomcat"));
		assertTrue(String.valueOf(listener.messages), listener.messages.contains("Deploy URL: http://localhost/shoptest"));
	}

	/** A bucket the account does not hold stops the deploy before any version or environment is made. */
	@Test
	public void missingBucketStopsTheDeploy() throws Exception {
		launch("shopenv", "nobucket");

		// An outcome starting with "stopped", together with an empty version list and no
		// environments, shows the deploy stopped before registering anything.
		assertTrue(listener.outcome, listener.outcome.startsWith("stopped"));
		assertTrue(account.getApplicationDescriptionListCallable().call().get(0).getVersions().isEmpty());
		assertTrue(account.getEnvironmentDescriptionListCallable("shop").call().isEmpty());
		// The whole message list is turned into one string, so "Deploy URL" anywhere in any
		// message is caught.
		assertFalse(String.valueOf(listener.messages), String.valueOf(listener.messages).contains("Deploy URL"));
		// the deploy job's failure is reported in a dialog, shown after the outcome: closed here as a user does, not left
		// to the next test
		Display display = Display.getCurrent();
		Shell reported = null;
		// Polls for up to 30 seconds for a visible shell whose data is a JFace Dialog, dispatching
		// UI events in between so the dialog can open.
		for (long deadline = System.currentTimeMillis() + 30000; reported == null && System.currentTimeMillis() < deadline;) {
			for (Shell shell : display.getShells()) {
				if (shell.getData() instanceof Dialog && shell.isVisible()) {
					reported = shell;
				}
			}
			// readAndDispatch returns false when no event is pending; the short sleep then keeps
			// the loop from spinning.
			if (reported == null && !display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		// If no dialog appeared, this assertion fails on null before close is reached, so close
		// only runs on a shell that was found.
		assertEquals("Problem Occurred", reported == null ? null : reported.getText());
		reported.close();
	}
}
