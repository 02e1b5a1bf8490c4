package com.cyderex.ide.deploy.core.launching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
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
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.eclipse.cloud.core.CloudCore;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.deploy.core.IDeployListener;
import com.cyderex.stubs.aws.AwsServer;

/**
 * Job 007-05: an "Amazon Elastic Beanstalk" configuration generates the project, packs it into a WAR, uploads it to
 * the configured S3 bucket, registers it as an application version, puts the environment on it and logs the
 * environment's URL (the plain AWS stand-in, started here on a free port and named by the cyderex.aws.endpoint
 * setting).
 */
public class AmazonLaunchTest {

	private static final Runnable CLOSE_DIALOGS = new Runnable() {
		public void run() {
			for (Shell shell : Display.getCurrent().getShells()) {
				if (shell.getParent() != null) {
					shell.close();
				}
			}
		}
	};

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("awsshop");
	private final List<String> messages = new ArrayList<String>();
	private Map<String, String> savedVariables;
	private File workDir;
	private AwsServer server;
	private AmazonElasticBeanstalkService account;
	private volatile String outcome;

	private final IDeployListener listener = new IDeployListener() {
		public void deployStart(DeployContext context, IProgressMonitor monitor) {
		}

		public void taskDone(DeployContext context, DeploymentTaskType task) {
		}

		public void deployStopped(DeployContext context, String msg, Throwable exception) {
			outcome = "stopped: " + msg + " " + exception;
		}

		public void deployDone(DeployContext context) {
			outcome = "done";
		}

		public void message(DeployContext context, String msg, int level) {
			messages.add(msg);
		}
	};

	private static void setConfiguration(Configuration configuration) throws Exception {
		Field current = Engine.class.getDeclaredField("currentConfiguration");
		current.setAccessible(true);
		current.set(null, configuration);
	}

	/** Reading the model is behind the licence: the state an accepted licence leaves. */
	@Before
	public void setUp() throws Exception {
		Constructor<Configuration> accepted = Configuration.class.getDeclaredConstructor(CredentialsInfo.class, Date.class,
				Configuration.BombRTMode.class, boolean.class);
		accepted.setAccessible(true);
		setConfiguration(accepted.newInstance(new CredentialsInfo("test", "", ""), null, Configuration.BombRTMode.DAYS_90, false));
		workDir = Files.createTempDirectory("aws").toFile();
		savedVariables = WRVariablesUtils.getVariables();
		Map<String, String> variables = new HashMap<String, String>(savedVariables);
		variables.put("deploy_loc", new File(workDir, "deploy").getPath());
		variables.put("webapps_loc", new File(workDir, "webapps").getPath());
		WRVariablesUtils.storeVariables(variables);
		server = new AwsServer(0, new File(workDir, "aws"), new JSONArray());
		server.start();
		System.setProperty(AmazonElasticBeanstalkService.ENDPOINT_PROPERTY, server.getUrl());
		account = new AmazonElasticBeanstalkService(CloudCore.newId(), "Acme AWS", "AKIDEXAMPLE", "secret", "us-east-1");
		account.createApplicationDescriptionCallable("shop").call();
		account.createBucketCallable("shopwars").call();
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
		DeployCore.getDefault().removeDeployListener(listener);
		CloudCore.getDefault().deleteCloudService(account);
		System.clearProperty(AmazonElasticBeanstalkService.ENDPOINT_PROPERTY);
		server.stop();
		WRVariablesUtils.storeVariables(savedVariables);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		FileUtils.deleteQuietly(workDir);
		setConfiguration(null);
	}

	private void launch(String environment, String bucket) throws Exception {
		ILaunchConfigurationWorkingCopy configuration = DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault()
				.getLaunchManager().getLaunchConfigurationType(AmazonElasticBeanstalkLaunchConfigurationDelegate.TYPE_ID), project,
				null, DeployConstants.LaunchMode.DEPLOY);
		configuration.setAttribute(DeployLaunchAttribute.CLOUD_SERVICE.getKey(), account.getId());
		configuration.setAttribute(DeployLaunchAttribute.CLOUD_APPLICATION.getKey(), "shop");
		configuration.setAttribute(DeployLaunchAttribute.CLOUD_ENVIRONMENT.getKey(), environment);
		configuration.setAttribute(DeployLaunchAttribute.CLOUD_BUCKET.getKey(), bucket);
		// a question (modal) asked while the launch runs is closed after two minutes: no run waits for ever
		Display.getCurrent().timerExec(120000, CLOSE_DIALOGS);
		configuration.doSave().launch("cyderexBuild", new NullProgressMonitor(), false);
		Display display = Display.getCurrent();
		long deadline = System.currentTimeMillis() + 180000;
		while (outcome == null && System.currentTimeMillis() < deadline) {
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		Display.getCurrent().timerExec(-1, CLOSE_DIALOGS);
	}

	/** The environment the configuration names runs the first version; the deploy puts it on the new one. */
	@Test
	public void deploysTheWarToTheEnvironment() throws Exception {
		account.beanstalk().createApplicationVersion(new CreateApplicationVersionRequest("shop", "v1"));
		account.beanstalk().createEnvironment(new CreateEnvironmentRequest("shop", "shopenv").withVersionLabel("v1"));
		launch("shopenv", "shopwars");

		assertEquals(String.valueOf(messages), "done", outcome);
		File[] wars = new File(workDir, "aws/s3/shopwars/shop").listFiles();
		assertEquals(1, wars.length);
		assertTrue(wars[0].getName(), wars[0].getName().matches("awsshop-\\d+\\.war"));
		try (ZipFile war = new ZipFile(wars[0])) {
			assertTrue(war.getEntry("WEB-INF/web.xml") != null);
		}
		String version = wars[0].getName().replace(".war", "");
		assertEquals(Arrays.asList("v1", version), account.getApplicationDescriptionListCallable().call().get(0).getVersions());
		List<EnvironmentDescription> environments = account.getEnvironmentDescriptionListCallable("shop").call();
		assertEquals(1, environments.size());
		assertEquals(version, environments.get(0).getVersionLabel());
		assertTrue(String.valueOf(messages), messages.contains("Deploy URL: http://localhost/shopenv"));
	}

	/** An environment the application does not have yet is made, on a Tomcat platform. */
	@Test
	public void newEnvironmentIsCreated() throws Exception {
		launch("shoptest", "shopwars");

		assertEquals(String.valueOf(messages), "done", outcome);
		EnvironmentDescription environment = account.getEnvironmentDescriptionListCallable("shop").call().get(0);
		assertEquals("shoptest", environment.getEnvironmentName());
		assertTrue(environment.getSolutionStackName(), environment.getSolutionStackName().contains("Tomcat"));
		assertTrue(String.valueOf(messages), messages.contains("Deploy URL: http://localhost/shoptest"));
	}

	/** A bucket the account does not hold stops the deploy before any version or environment is made. */
	@Test
	public void missingBucketStopsTheDeploy() throws Exception {
		launch("shopenv", "nobucket");

		assertTrue(outcome, outcome.startsWith("stopped"));
		assertTrue(account.getApplicationDescriptionListCallable().call().get(0).getVersions().isEmpty());
		assertTrue(account.getEnvironmentDescriptionListCallable("shop").call().isEmpty());
		assertFalse(String.valueOf(messages), String.valueOf(messages).contains("Deploy URL"));
	}
}
