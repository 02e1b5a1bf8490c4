package com.cyderex.ide.deploy.ui.generator.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.deploy.core.IDeployListener;

/**
 * Job 008-08 (through 007-13's DeployHelper.generate): "Generate Logic and Layout" on a page selected in the
 * model generates the application into the webapps folder.
 */
public class GenerationActionsTest {

	private static final Runnable CLOSE_DIALOGS = new Runnable() {
		public void run() {
			for (Shell shell : Display.getCurrent().getShells()) {
				if (shell.getParent() != null) {
					shell.close();
				}
			}
		}
	};

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("genshop");
	private Map<String, String> savedVariables;
	private File webapps;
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
		webapps = Files.createTempDirectory("webapps").toFile();
		savedVariables = WRVariablesUtils.getVariables();
		Map<String, String> variables = new HashMap<String, String>(savedVariables);
		variables.put("webapps_loc", webapps.getPath());
		WRVariablesUtils.storeVariables(variables);
		DeployCore.getDefault().addDeployListener(listener);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
	}

	@After
	public void tearDown() throws Exception {
		CLOSE_DIALOGS.run();
		DeployCore.getDefault().removeDeployListener(listener);
		WRVariablesUtils.storeVariables(savedVariables);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		FileUtils.deleteQuietly(webapps);
		setConfiguration(null);
	}

	@Test
	public void generatesTheSelectedPage() throws Exception {
		String model = "<WebProject id='prj' name='Shop'><ServiceDataProviders id='sdp'/><DomainModel id='dm'/><WebModel id='wm'>"
				+ "<SiteView id='sv1' name='Public'><Page id='sv1#page1' name='Home'/></SiteView></WebModel></WebProject>";
		IFile modelFile = project.getFile("Model.wr");
		modelFile.create(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)), true, null);
		GenerateLogicAndLayoutAction action = new GenerateLogicAndLayoutAction();
		action.setSelection(new StructuredSelection(MFPlugin.getModelOrCreate(modelFile, "webml").getElementById("sv1#page1")));
		assertTrue(action.isEnabled());

		// a question (modal) asked while the generation runs is closed after two minutes: no run waits for ever
		Display.getCurrent().timerExec(120000, CLOSE_DIALOGS);
		action.run();
		Display display = Display.getCurrent();
		long deadline = System.currentTimeMillis() + 180000;
		while (outcome == null && System.currentTimeMillis() < deadline) {
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		Display.getCurrent().timerExec(-1, CLOSE_DIALOGS);

		assertEquals("done", outcome);
		assertTrue(new File(webapps, "genshop/sv1_page1.html").isFile());
	}
}
