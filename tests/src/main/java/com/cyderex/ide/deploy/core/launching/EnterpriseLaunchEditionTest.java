package com.cyderex.ide.deploy.core.launching;

import static com.cyderex.ide.deploy.DeployTests.CLOSE_DIALOGS;
import static com.cyderex.ide.deploy.DeployTests.acceptLicence;
import static com.cyderex.ide.deploy.DeployTests.clearLicence;
import static com.cyderex.ide.deploy.DeployTests.launchAndWait;
import static com.cyderex.ide.deploy.DeployTests.storeVariables;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationsDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.CoreTests;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.debug.core.WebDebugLaunchConfigurations;
import com.cyderex.ide.deploy.DeployTests.Recorder;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.ui.wizards.EnterpriseSubProjectCreator;
import com.cyderex.ide.ui.wizards.WebModelProjectWizard;

/**
 * An "Enterprise Application" launch configuration of an enterprise project made by the enterprise
 * wizards' creator (a domain model sub-project, as the creator makes it, and a web model sub-project) generates every module into
 * its output path inside the enterprise folder and packs them into the EAR; a sub-project named in excludingSubProjects is
 * left out. The web model's generation reads the User class of the domain model the creator made.
 * Enterprise projects are an edition feature: the class puts in place the Enterprise edition an accepted licence of
 * it leaves (test code only).
 */
public class EnterpriseLaunchEditionTest {

	private static final String TASK = DeployLaunchAttribute.TASKS.getKey() + ".task";

	private static WRUIStartupPlugin.EditionId before;

	private final IProject ep = ResourcesPlugin.getWorkspace().getRoot().getProject("entgen");
	private final IProject dm = ResourcesPlugin.getWorkspace().getRoot().getProject("entgendm");
	private final IProject web = ResourcesPlugin.getWorkspace().getRoot().getProject("entgenweb");
	private final IProject web2 = ResourcesPlugin.getWorkspace().getRoot().getProject("entgenweb2");
	private Map<String, String> savedVariables;
	private File webapps;

	private final Recorder listener = new Recorder(true);

	/** The running edition (a static final, written from test code only), with a new EnterpriseCore. Returns the one before. */
	private static WRUIStartupPlugin.EditionId edition(WRUIStartupPlugin.EditionId edition) throws Exception {
		WRUIStartupPlugin.EditionId old = CoreTests.edition(edition);
		resetEnterpriseCore();
		return old;
	}

	/** A new EnterpriseCore is made on next use (it listens to the workspace only when enterprise is on). */
	private static void resetEnterpriseCore() throws Exception {
		Field instance = EnterpriseCore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		EnterpriseCore core = (EnterpriseCore) instance.get(null);
		if (core != null) {
			Method stop = EnterpriseCore.class.getDeclaredMethod("stopWorkspaceListening");
			stop.setAccessible(true);
			stop.invoke(core);
		}
		instance.set(null, null);
	}

	@BeforeClass
	public static void enterpriseEdition() throws Exception {
		before = edition(WRUIStartupPlugin.EditionId.Enterprise_Platform);
	}

	@AfterClass
	public static void previousEdition() throws Exception {
		edition(before);
	}

	/** EnterpriseSubProjectCreator.create, as the enterprise project editor's "Add ... Project" actions call it. */
	private static String create(IProject owner, String natureId, String name) throws Throwable {
		Method create = EnterpriseSubProjectCreator.class.getDeclaredMethod("create", IProject.class, String.class,
				String.class, IRunnableContext.class);
		create.setAccessible(true);
		try {
			return (String) create.invoke(null, owner, natureId, name, PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			pause();
		}
	}

	/**
	 * As a user between two creations: the background work the workspace starts after one (the new project's encoding,
	 * its delayed change notices, which EnterpriseCore hears in their thread) ends before the next creation reads the
	 * enterprise project.
	 */
	private static void pause() throws Exception {
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end;) {
			if (!Display.getCurrent().readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		ResourcesPlugin.getWorkspace().checkpoint(false);
	}

	@Before
	public void setUp() throws Throwable {
		Assume.assumeTrue("the edition is read as set", EnterpriseCore.isEnabled());
		acceptLicence();
		webapps = Files.createTempDirectory("webapps").toFile();
		savedVariables = storeVariables("webapps_loc", webapps.getPath());
		DeployCore.getDefault().addDeployListener(listener);
		// a failed creation reports in a modal message: closed after a minute
		Display.getCurrent().timerExec(60000, CLOSE_DIALOGS);
		try {
			assertEquals("prj0", create(null, "com.cyderex.ide.EnterpriseNature", ep.getName()));
			assertEquals("prj1", create(ep, "com.cyderex.ide.DataModelNature", dm.getName()));
			assertNotNull(create(ep, "com.cyderex.ide.WebModelNature", web.getName()));
		} finally {
			Display.getCurrent().timerExec(-1, CLOSE_DIALOGS);
		}
	}

	@After
	public void tearDown() throws Exception {
		CLOSE_DIALOGS.run();
		DeployCore.getDefault().removeDeployListener(listener);
		if (savedVariables != null) {
			WRVariablesUtils.storeVariables(savedVariables);
		}
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		for (IProject project : new IProject[] { web2, web, dm, ep }) {
			MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
			if (project.exists()) {
				project.delete(true, true, null);
			}
		}
		FileUtils.deleteQuietly(webapps);
		clearLicence();
	}

	private static Map<String, String> task(String type, String... keysAndValues) {
		Map<String, String> task = new HashMap<String, String>();
		task.put("type", type);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			task.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return task;
	}

	/** Launches the configuration as the Build configurations dialog does and waits (bounded) for its end. */
	private void launch(Map<String, String> generate) throws Exception {
		ILaunchConfigurationWorkingCopy configuration = DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault()
				.getLaunchManager().getLaunchConfigurationType(LocalEnterpriseLaunchConfigurationDelegate.TYPE_ID), ep, "ear",
				DeployConstants.LaunchMode.BUILD);
		configuration.setAttribute(TASK + 0, generate);
		configuration.setAttribute(TASK + 1, task("EAR"));
		launchAndWait(listener, () -> configuration.doSave().launch("cyderexBuild", new NullProgressMonitor(), false));
	}

	/**
	 * A configuration naming a server that the Application Server part does not offer (one without EARs) keeps it when
	 * the Build configurations dialog opens the configuration and applies it.
	 */
	@Test
	public void serverNotOfferedForEarsIsKeptByTheDialog() throws Exception {
		ILaunchConfigurationWorkingCopy copy = DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault()
				.getLaunchManager().getLaunchConfigurationType(LocalEnterpriseLaunchConfigurationDelegate.TYPE_ID), ep, "ear",
				DeployConstants.LaunchMode.DEPLOY);
		copy.setAttribute(DeployLaunchAttribute.APPLICATION_SERVER.getKey(), "Tomcat");
		final ILaunchConfiguration configuration = copy.doSave();
		final Display display = Display.getCurrent();
		final boolean[] returned = { false };
		final long deadline = System.currentTimeMillis() + 90000;
		display.timerExec(120000, CLOSE_DIALOGS);
		display.timerExec(500, new Runnable() {
			public void run() {
				LaunchConfigurationsDialog dialog = (LaunchConfigurationsDialog) LaunchConfigurationsDialog
						.getCurrentlyVisibleLaunchConfigurationDialog();
				if (returned[0]) {
					return;
				}
				// the dialog is shown, with the configuration in its tabs, first
				if (dialog == null || dialog.getShell() == null || !dialog.getShell().isVisible() || dialog.getTabs() == null
						|| !(dialog.getTabViewer().getInput() instanceof ILaunchConfiguration)) {
					if (System.currentTimeMillis() < deadline) {
						display.timerExec(500, this);
					} else {
						CLOSE_DIALOGS.run();
					}
					return;
				}
				try {
					dialog.getTabViewer().handleApplyPressed();
				} finally {
					CLOSE_DIALOGS.run();
				}
			}
		});
		try {
			assertTrue(DeployUI.runDefaultOpenAction(configuration.getFile()));
		} finally {
			returned[0] = true;
			display.timerExec(-1, CLOSE_DIALOGS);
		}

		assertEquals("Tomcat", configuration.getAttribute(DeployLaunchAttribute.APPLICATION_SERVER.getKey(), (String) null));
	}

	@Test
	public void generatesTheModulesAndPacksTheEar() throws Exception {
		launch(task("Generate Enterprise Application"));

		assertEquals(String.valueOf(listener.messages), "done", listener.outcome);
		File output = new File(webapps, ep.getName());
		assertTrue(String.valueOf(listener.messages), new File(output, "WEB-INF/web.xml").isFile());
		assertTrue(new File(output, web.getName() + ".war/WEB-INF/web.xml").isFile());
		assertTrue(new File(output, dm.getName() + ".jar/WEB-INF/web.xml").isFile());
		try (ZipFile ear = new ZipFile(new File(webapps, ep.getName() + ".ear"))) {
			assertNotNull(ear.getEntry(web.getName() + ".war"));
			assertNotNull(ear.getEntry(dm.getName() + ".jar"));
		}
		// Debug As > Web Application finds the generated module by the names of its
		// output folder and the enterprise one, once the workspace refresh that the generation posted has run
		while (Display.getCurrent().readAndDispatch()) {
			// the posted events
		}
		assertEquals(ep.getName() + "/" + web.getName(), WebDebugLaunchConfigurations.getURLInfo(web.getName()).applicationName);
	}

	@Test
	public void excludedSubProjectIsNeitherGeneratedNorPacked() throws Exception {
		launch(task("Generate Enterprise Application", "excludingSubProjects", web.getName()));

		assertEquals(String.valueOf(listener.messages), "done", listener.outcome);
		assertTrue(new File(webapps, ep.getName() + "/" + dm.getName() + ".jar/WEB-INF/web.xml").isFile());
		assertTrue(!new File(webapps, ep.getName() + "/" + web.getName() + ".war").exists());
		try (ZipFile ear = new ZipFile(new File(webapps, ep.getName() + ".ear"))) {
			assertNotNull(ear.getEntry(dm.getName() + ".jar"));
			assertNull(ear.getEntry(web.getName() + ".war"));
		}
	}

	/**
	 * A WAR holds the pages of its own project's site views only. A second web model project made by
	 * Add WebModel Project (its wizard gives it a site view) shares that site view into the first one's model, where
	 * DeployHelper marks it _sel="f" (another sub-project's): only the second project's WAR has its page.
	 */
	@Test
	public void siteViewIsPagedOnlyInItsProjectsWar() throws Exception {
		WebModelProjectWizard wizard = new WebModelProjectWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(ep));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			((WizardNewFileCreationPage) wizard.getPage("NewProjectPage")).setFileName(web2.getName());
			assertTrue(wizard.performFinish());
		} finally {
			dialog.close();
		}
		pause();
		launch(task("Generate Enterprise Application"));

		assertEquals(String.valueOf(listener.messages), "done", listener.outcome);
		File output = new File(webapps, ep.getName());
		List<String> own = Arrays.asList(new File(output, web2.getName() + ".war").list((dir, name) -> name.endsWith(".html")));
		List<String> sibling = Arrays.asList(new File(output, web.getName() + ".war").list((dir, name) -> name.endsWith(".html")));
		assertTrue(own + " " + sibling, !own.isEmpty() && Collections.disjoint(own, sibling));
	}
}
