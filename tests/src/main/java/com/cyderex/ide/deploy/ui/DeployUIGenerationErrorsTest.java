/*
 * Checks that generation errors reach the Generation Errors view and that a later deploy empties
 * it. setUp accepts the licence, points deploy_loc, webapps_loc and build_loc at a temporary
 * folder, registers the recorder, requires DeployUI to be started, and creates a one-page web
 * project. generate runs a BUILD configuration with one generation task; view opens the view, tree
 * reaches its private viewer by reflection, and waitForItems pumps UI events until items appear.
 * Display.getCurrent in waitForItems needs the UI thread, so the tests must run there. tearDown
 * closes dialogs, clears the view and undoes the setup.
 */
package com.cyderex.ide.deploy.ui;

import static com.cyderex.ide.deploy.DeployTests.CLOSE_DIALOGS;
import static com.cyderex.ide.deploy.DeployTests.acceptLicence;
import static com.cyderex.ide.deploy.DeployTests.clearLicence;
import static com.cyderex.ide.deploy.DeployTests.launchAndWait;
import static com.cyderex.ide.deploy.DeployTests.storeVariables;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.deploy.DeployTests.Recorder;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.core.launching.LocalLaunchConfigurationDelegate;
import com.cyderex.ide.ui.IWRUIConstants;
import com.cyderex.ide.ui.views.GenerationError;
import com.cyderex.ide.ui.views.GenerationErrorsView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * After a generation, DeployUI (a deploy listener) fills the Generation Errors view
 * from the project's .Temp~/Generation.xml, and the next deploy clears what the view held.
 */
public class DeployUIGenerationErrorsTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("generrs");
	private Map<String, String> savedVariables;
	/**
	 * The generated application lands in deployDir/generrs, named after the project.
	 */
	private File deployDir;

	private final Recorder listener = new Recorder(false);

	@Before
	public void setUp() throws Exception {
		// reading the model is behind the licence: the state an accepted licence leaves
		acceptLicence();
		deployDir = Files.createTempDirectory("deploy").toFile();
		savedVariables = storeVariables("deploy_loc", deployDir.getPath(),
				"webapps_loc", new File(deployDir, "webapps").getPath(), "build_loc", new File(deployDir, "build").getPath());
		DeployCore.getDefault().addDeployListener(listener);
		// the plug-in starts with the model editor's toolbar, which it fills; started, it listens to deploys
		assertNotNull(DeployUI.getDefault());

		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		String model = "<WebProject id='prj' name='Shop' sample2='true'><ServiceDataProviders id='sdp'/><DomainModel id='dm'/><WebModel id='wm'>"
				+ "<SiteView id='sv1' name='Public'><Page id='sv1#page1' name='Home'/></SiteView></WebModel></WebProject>";
		project.getFile("Model.wr").create(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	@After
	public void tearDown() throws Exception {
		CLOSE_DIALOGS.run();
		// Clearing the view stops one test's errors from carrying into the next.
		view().clear();
		DeployCore.getDefault().removeDeployListener(listener);
		WRVariablesUtils.storeVariables(savedVariables);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		FileUtils.deleteQuietly(deployDir);
		clearLicence();
	}

	private static GenerationErrorsView view() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// VIEW_VISIBLE creates the view if needed and shows it without making it the active part.
		return (GenerationErrorsView) page.showView(IWRUIConstants.ID_GENERATION_ERRORS_VIEW, null, IWorkbenchPage.VIEW_VISIBLE);
	}

	private static Tree tree(GenerationErrorsView view) throws Exception {
		// viewer is a private field, so setAccessible is needed to read the tree.
		Field field = GenerationErrorsView.class.getDeclaredField("viewer");
		field.setAccessible(true);
		return ((TreeViewer) field.get(view)).getTree();
	}

	/** Runs a plan of one "Generate Web Application" task, as the Build configurations dialog does, bounded. */
	private void generate() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault()
				.getLaunchManager().getLaunchConfigurationType(LocalLaunchConfigurationDelegate.TYPE_ID), project, "gen",
				DeployConstants.LaunchMode.BUILD);
		Map<String, String> task = new HashMap<String, String>();
		task.put("type", "Generate Web Application");
		configuration.setAttribute(DeployLaunchAttribute.TASKS.getKey() + ".task0", task);
		launchAndWait(listener, () -> configuration.doSave().launch("cyderexBuild", new NullProgressMonitor(), false));
		// Generation errors do not change the outcome, which must still be "done".
		assertEquals("done", listener.outcome);
	}

	/** Runs the UI events until the view holds items (at most 10 s). */
	private static void waitForItems(Tree tree) throws Exception {
		Display display = Display.getCurrent();
		// The 10000 ms deadline ends the wait without failing; the caller's count assertions then
		// report an empty tree.
		long deadline = System.currentTimeMillis() + 10000;
		while (tree.getItemCount() == 0 && System.currentTimeMillis() < deadline) {
			// readAndDispatch returns false when no event is pending; the 20 ms sleep keeps the
			// loop from spinning.
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}

	@Test
	public void generationErrorsLandInTheView() throws Exception {
		// a plain file where the engine writes its descriptors: it reports that in Generation.xml
		FileUtils.writeStringToFile(new File(deployDir, "generrs/WEB-INF/descr"), "not a folder", StandardCharsets.UTF_8);
		generate();

		assertTrue(FileUtils.readFileToString(project.getFile(".Temp~/Generation.xml").getLocation().toFile(),
				StandardCharsets.UTF_8).contains("<Exception"));
		Tree tree = tree(view());
		waitForItems(tree);
		// One top-level item with a single child whose text contains "Unable to generate".
		assertEquals(1, tree.getItemCount());
		assertEquals(1, tree.getItem(0).getItemCount());
		assertTrue(tree.getItem(0).getItem(0).getText(), tree.getItem(0).getItem(0).getText().contains("Unable to generate"));
	}

	@Test
	public void nextDeployClearsTheView() throws Exception {
		GenerationErrorsView view = view();
		// A seeded error "old" on Model.wr shows as one item right away, before any deploy.
		view.addGenerationErrors(project, Collections.singletonList(new GenerationError(project.getFile("Model.wr"), "old")));
		assertEquals(1, tree(view).getItemCount());
		generate();

		// web.xml shows that this generation succeeded; the view must then be empty, checked right
		// after generate returns without pumping events.
		assertTrue(new File(deployDir, "generrs/WEB-INF/web.xml").isFile());
		assertEquals(0, tree(view).getItemCount());
	}
}
